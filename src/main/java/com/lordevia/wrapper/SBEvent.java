package com.lordevia.wrapper;

/**
 * An analytics event, posted by NetworkHelper as Gson JSON.
 */
public class SBEvent {
	String apiKey;
	String message;
	String deviceId;

	public SBEvent(String apiKey, String message, String deviceId) {
		this.apiKey = apiKey;
		this.message = message;
		this.deviceId = deviceId;
	}
}
