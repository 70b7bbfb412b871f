/*
 * Produces a one-time code from a shared secret and plays it as sound through SBSenderHelper,
 * reporting progress to an AuthCallback. The constructor stores the callback. initAuthSender
 * prepares the log sender and starts loading remote configuration. onConfigLoaded then builds and
 * initialises the helper and reports readiness. sendAuthKey relies on that having happened,
 * because the helper and config fields are only set there, and the helper's start and stop events
 * are relayed to the callback.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SBAPIAuthSender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {


    SBSenderHelper sbSenderHelper;
    SBRemoteConfig sbRemoteConfig;
    Context context;
    /**
     * Holds the most recently constructed instance, assigned in the constructor.
     */
    public static SBAPIAuthSender instance;
    AuthCallback authCallback;

    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
        if (sbRemoteConfig == null) {
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
        } else {
            this.sbRemoteConfig = sbRemoteConfig;
            // The helper is created only in this branch, so sendAuthKey can only play after a
            // non-null configuration has arrived here.
            sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
            sbSenderHelper.Init();
            authCallback.onSendReady(true);
        }
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }


    public SBAPIAuthSender(Context context, AuthCallback senderCallback) {
        this.authCallback = senderCallback;
        this.context = context;
        instance = this;

    }

    public void initAuthSender(Context context) {
        SBAPISender.initLog(context);
        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(context);

    }

    public void sendAuthKey(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        String otp = OtpHelper.generateOtpOffline(secret);
        // left-pad with zeros to 6 digits for display
        String otpString = otp;
        while (otpString.length() < 6) {
            otpString = "0" + otpString;
        }
        authCallback.onAuthKeyGenerated(otpString);
        // The log entry and the played value use the unpadded code, and only the callback sees the
        // padded string. For example, a generated 4821 is shown as 004821 but logged as A#4821 and
        // played as the integer 4821.
        SBAPISender.sendLog("A#" + otp);
        sbSenderHelper.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 18, 1, 0, Integer.parseInt(otp), 1, 1, 1);
    }

    /**
     * Callback for sending data started
     */
    @Override
    public void onStartPlay() {
        authCallback.onSendStart();
    }

    /**
     * Callback for sending data finished
     */
    @Override
    public void onStopPlay() {
        authCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean isAuthorised, String messageNumber, String otp) {

    }

    @Override
    public void getDataSender(List<SenderItem> listMessage) {

    }

    /**
     * Reports readiness only when both ids are at least 1. For example, (0, 5) or (3, 0) produce
     * no callback at all.
     */
    public void onInitSuccess(int packageId, int typeId) {
        boolean result = true;
        if (packageId < 1) result = false;
        if (typeId < 1) result = false;
        if (result)
            authCallback.onSendReady(result);
    }

    /**
     * Sender callback events/interface
     */
    public interface AuthCallback {
        /**
         * Callback for authentification
         *
         * @param key incoming key to be sent
         */
        void onAuthKeyGenerated(String key);

        /**
         * Callback for sending data started
         */
        void onSendStart();

        /**
         * Callback for sending data finished
         */
        void onSendFinish();

        void onSendReady(boolean isReady);
    }
}
