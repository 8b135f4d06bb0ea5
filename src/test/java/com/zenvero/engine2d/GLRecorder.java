package com.zenvero.engine2d;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 that accepts every call and records the calls' names and glDrawArrays' first vertex, for the tests. */
public final class GLRecorder {
	public final List<Integer> drawnVertices = new ArrayList<Integer>();
	public final List<String> calls = new ArrayList<String>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				calls.add(method.getName());
				if (method.getName().equals("glDrawArrays")) {
					drawnVertices.add((Integer) args[1]);
				}
				// Returning null suits only void methods; a GL10 method that returns a primitive
				// would throw here.
				return null;
			});

	/** The byte offset in the vertex buffer of the last quad drawn, or -1 when none was. */
	public int lastDrawnOffset() {
		// The shift turns a vertex index into bytes at 16 per vertex: vertex 4 gives 64.
		return drawnVertices.isEmpty() ? -1 : drawnVertices.get(drawnVertices.size() - 1) << 4;
	}
}
