package com.lordevia.wrapper;

import android.util.Log;

/**
 * The library's debug log.
 */
public class SBLogHelper {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
