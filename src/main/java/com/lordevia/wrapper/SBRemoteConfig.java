package com.lordevia.wrapper;

import android.content.Context;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's config, loaded from the API server by the app's API key.
 */
public class SBRemoteConfig {
	private transient ConfigListener listener;
	String initCode;
	String appId;
	int sendType;
	int partnerId;
	List<SenderItem> messages;

	public interface ConfigListener {
		void onConfigLoaded(SBRemoteConfig sbRemoteConfig);

		void onConfigChanged(SBRemoteConfig sbRemoteConfig);
	}

	public SBRemoteConfig(ConfigListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls onConfigLoaded with the loaded config, or with null when the key is missing or unknown
	 * or the server does not answer.
	 */
	public void init(Context context) {
		String apiKey = new SBConfig(context).getApiKey();
		if (apiKey == null) {
			listener.onConfigLoaded(null);
			return;
		}
		new NetworkHelper().api.getConfig(apiKey).enqueue(new Callback<SBRemoteConfig>() {
			@Override
			public void onResponse(Call<SBRemoteConfig> call, Response<SBRemoteConfig> response) {
				listener.onConfigLoaded(response.body());
			}

			@Override
			public void onFailure(Call<SBRemoteConfig> call, Throwable t) {
				listener.onConfigLoaded(null);
			}
		});
	}

	public String getInitCode(Context context) {
		return initCode;
	}

	public String getAppId() {
		return appId;
	}

	public int getSendType() {
		return sendType;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public List<SenderItem> getMessageList() {
		return messages;
	}
}
