package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One UUID for this install, kept in SharedPreferences.
 */
public class SBDeviceUuidFactory {
	private static final String PREFS = "sb_device";
	private static final String DEVICE_ID = "device_id";
	private final SharedPreferences preferences;

	public SBDeviceUuidFactory(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized UUID getDeviceUuid() {
		String id = preferences.getString(DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(DEVICE_ID, id).apply();
		}
		return UUID.fromString(id);
	}
}
