package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the library's settings from the app's manifest.
 */
public class SBConfig {
	public static final String API_KEY = "SonicboomApiKey";
	private final Context context;

	public SBConfig(Context context) {
		this.context = context;
	}

	/**
	 * The application meta-data value named in the ERR2 message, or null when the app has none.
	 */
	public String getApiKey() {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(API_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
