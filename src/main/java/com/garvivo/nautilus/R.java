package com.garvivo.nautilus;

public final class R {
    public static final class array {
        public static final int depthOptions=0x7f050000;
        public static final int depthValues=0x7f050001;
        public static final int speedOptions=0x7f050002;
        public static final int speedValues=0x7f050003;
        public static final int zoomOptions=0x7f050004;
        public static final int zoomValues=0x7f050005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int preview=0x7f020001;
        public static final int res_large=0x7f020002;
        public static final int res_normal=0x7f020003;
        public static final int res_small=0x7f020004;
        public static final int res_xlarge=0x7f020005;
    }
    public static final class id {
        public static final int defaultButton=0x7f070000;
        public static final int seekBar1=0x7f070002;
        public static final int valueText=0x7f070001;
    }
    public static final class layout {
        public static final int numeric_slider_dialog=0x7f030000;
    }
    public static final class string {
        public static final int pick_wallpaper_suggestion=0x7f060002;
        public static final int wallpaper_description=0x7f060001;
        public static final int wallpaper_name=0x7f060000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int res_large=0x7f040001;
        public static final int res_normal=0x7f040002;
        public static final int res_small=0x7f040003;
        public static final int res_xlarge=0x7f040004;
        public static final int wallpaper=0x7f040005;
    }
}
