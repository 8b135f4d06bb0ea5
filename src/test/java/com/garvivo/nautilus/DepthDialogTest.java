/*
 * Drives the depthLevel dialog preference on the real settings screen under Robolectric and checks
 * what it shows and stores. setUp builds LWPSettings and finds the preference by key. show opens
 * its dialog through performClick and keeps the AlertDialog. The text, seekBar and prefs helpers
 * then read that dialog's views and the preferences file by name, so each test must call show
 * before using them.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepthDialogTest {

	private LWPSettings mSettings;
	private DepthDialog mPreference;
	private AlertDialog mDialog;

	@SuppressWarnings("deprecation")
	@Before
	public void setUp() {
		mSettings = Robolectric.buildActivity(LWPSettings.class).setup().get();
		mPreference = (DepthDialog) mSettings.findPreference("depthLevel");
	}

	@Test
	public void okStoresTheSeekBarAndTheNextShowBindsIt() {
		show();
		// Nothing is stored at the start of a test, so 50 is what the dialog shows without a saved
		// value.
		assertEquals("50", text().getText().toString());
		assertEquals(50, seekBar().getProgress());
		for (int i = 0; i < 5; i++) {
			// Five right-arrow presses take the bar from 50 to 75, so each press moves it by 5,
			// and the text follows the bar.
			seekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		assertEquals("75", text().getText().toString());
		close(DialogInterface.BUTTON_POSITIVE);
		assertEquals(75, prefs().getInt("depthLevel", -1));

		show();
		assertEquals("75", text().getText().toString());
		assertEquals(75, seekBar().getProgress());
	}

	@Test
	public void typedValuesAreClampedAndNonNumbersIgnored() {
		show();
		text().setText("");
		for (String digit : new String[] { "7", "3" }) {
			// Inserts one digit at a time at the cursor, as typing would, so the bar follows each
			// edit and not only a whole setText.
			text().getText().insert(text().getSelectionEnd(), digit);
		}
		assertEquals("73", text().getText().toString());
		assertEquals(73, seekBar().getProgress());
		text().setText("250");
		// Out-of-range numbers clamp: 250 gives 100 and -7 gives 0. Text that is not a number
		// leaves the bar where the last number put it, here 30.
		assertEquals(100, seekBar().getProgress());
		text().setText("-7");
		assertEquals(0, seekBar().getProgress());
		text().setText("30");
		text().setText("deep");
		assertEquals(30, seekBar().getProgress());

		mDialog.findViewById(R.id.defaultButton).performClick();
		assertEquals(50, seekBar().getProgress());
		assertEquals("50", text().getText().toString());
	}

	@Test
	public void cancelStoresNothing() {
		show();
		seekBar().setProgress(10);
		close(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs().contains("depthLevel"));
	}

	private void show() {
		mPreference.performClick(mSettings.getPreferenceScreen());
		mDialog = (AlertDialog) mPreference.getDialog();
	}

	private void close(int button) {
		mDialog.getButton(button).performClick();
		// Runs the main looper briefly so any work the button posts is done before the preferences
		// are read.
		WallpaperHost.idle(10);
	}

	private EditText text() {
		return (EditText) mDialog.findViewById(R.id.valueText);
	}

	private SeekBar seekBar() {
		return (SeekBar) mDialog.findViewById(R.id.seekBar1);
	}

	private SharedPreferences prefs() {
		return mSettings.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
	}
}
