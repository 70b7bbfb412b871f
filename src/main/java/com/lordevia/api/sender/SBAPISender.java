/*
 * Turns numbers, short texts, mixed text-plus-number payloads and harmonic sequences into sound
 * through SBSenderHelper, and logs each send to a remote endpoint. The remote configuration sits
 * in a static field shared by all instances, so initSender fetches it only when none is held and
 * otherwise reuses it directly. Either path creates the helper and reports readiness to the
 * SenderCallback. Every send method reads the init code and app id from that configuration and
 * passes the current band, after first posting a tagged log line through sendLog, which depends on
 * static state filled by initLog.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.NetworkHelper;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBEvent;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class for sending messages as sound
 */
public class SBAPISender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {

    /**
     * Static, so a configuration loaded by one sender is reused by senders constructed later;
     * onConfigLoaded resets it to null when loading returns nothing.
     */
    public static SBRemoteConfig sbRemoteConfig;
    SBSenderHelper sbSenderHelper;
    Context context;
    MessageListCallback messageListCallback;
    SenderCallback senderCallback;
    /**
     * Passed as the last argument of every play call; stays 1 until setBandId changes it.
     */
    private int band = 1;
    /**
     * apiKey, deviceId, config and helper are all filled by initLog and read by sendLog.
     */
    public static String apiKey;
    public static String deviceId;
    public static SBConfig config;
    static NetworkHelper helper;
    /**
     * Assigned only by the three-argument constructor.
     */
    public static SBAPISender instance;

    public void setBandId(int bandId) {
        this.band = bandId;
    }

    @Deprecated
    public interface MessageListCallback {
        void onListDownloaded(List<SenderItem> listMessage);
    }

    public interface SenderCallback {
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

    @Override
    public void onConfigLoaded(SBRemoteConfig remoteConfig) {
        if (remoteConfig == null) {
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
            sbRemoteConfig = null;
        } else {
            sbRemoteConfig = remoteConfig;
            sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
            sbSenderHelper.Init();
            senderCallback.onSendReady(true);
        }
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }

    public SBAPISender(Context context, SenderCallback senderCallback) {
        this.senderCallback = senderCallback;
        this.context = context;
    }
    public SBAPISender(Context context, SenderCallback senderCallback, MessageListCallback listMessages ) {
        this.senderCallback = senderCallback;
        this.messageListCallback = listMessages;
        this.context = context;
        instance = this;

    }

    public void initSender(Context context) {
        initLog(context);
        // A null config means none is loaded yet or the last load failed, so the asynchronous
        // fetch starts and onConfigLoaded completes setup later; otherwise setup and the readiness
        // callback happen synchronously here.
        if(sbRemoteConfig == null) {
            sbRemoteConfig = new SBRemoteConfig(this);
            sbRemoteConfig.init(context);
        } else {
            sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
            sbSenderHelper.Init();
            senderCallback.onSendReady(true);
        }
    }

    /**
     * Sets up what sendLog needs: the NetworkHelper, the API key and the device id.
     */
    static void initLog(Context context) {
        helper = new NetworkHelper();
        // The device id comes from SBDeviceUuidFactory and the API key from SBConfig, both built
        // from the given context.
        deviceId = new SBDeviceUuidFactory(context).getDeviceUuid().toString();
        config = new SBConfig(context);
        apiKey = config.getApiKey();
    }

    /**
     * Send the message according your Sonicboom server configuration
     *
     * @param message the integer message
     */
    public void sendNumericMessage(int message) {
        sendLog("N#" + message);
        // Here the send type and partner id come from the remote configuration, and the multiplier
        // slot is 0 because an int needs no split.
        sbSenderHelper.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(), sbRemoteConfig.getPartnerId(), 0, message, 1, 1, this.band);
    }


    /**
     * Send the long message, split into message and multiplier
     */
    public void sendNumericMessage(long longmessage) {
        sendLog("N#" + longmessage);
        // SBUtils.multiplexMessage splits the long into an array whose element 0 is sent as the
        // message and element 1 as the multiplier.
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        sbSenderHelper.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(), sbRemoteConfig.getPartnerId(), multiplier, message, 1, 1, this.band);
    }


    /**
     * Send the promo message
     *
     * @param message the integer message
     */
    private void sendPromoMessage(int message) {
        sendLog("P#" + message);
        // The send type and partner id are fixed literals here instead of being read from the
        // configuration.
        sbSenderHelper.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3, 1, 0, message, 1, 1, this.band);
    }

    /**
     * Send the promo message
     *
     * @param longmessage the long message
     */
    private void sendPromoMessage(long longmessage) {
        sendLog("P#" + longmessage);
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        sbSenderHelper.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3, 1, multiplier, message, 1, 1, this.band);
    }

    /**
     * Send the text message
     *
     * @param text the text message to be sent. Maximum text length is 32
     */
    public void sendTextMessage(String text) {
        sendLog("T#" + text);
        // Validation runs after logging, so a rejected text is still logged but never played.
        // Accepted text is lowercased before conversion, so "AB" is sent as [97, 98] together with
        // its length 2.
        if (validateText(text))
            sbSenderHelper.playText(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 15, sbRemoteConfig.getPartnerId(), stringToInts(text.toLowerCase()), text.length(), 1, 1, this.band);
        else
            Log.e("sendTextMessage", "Invalid string, only can send A-Ta-t0-9");
    }

    /**
     * Send the mixed message
     *
     * @param text          the text message to be sent. Maximum text length is 32
     * @param messageNumber the number message
     */
    public void sendMixedMessage(String text, int messageNumber) {
        sendLog("M#" + text + "#" + messageNumber);
        // Unlike sendTextMessage, invalid text is dropped here without any error log.
        if (validateText(text))
            sbSenderHelper.playMixed(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 9, sbRemoteConfig.getPartnerId(), stringToInts(text.toLowerCase()), text.length(), messageNumber, this.band);
    }

    /**
     * Send the promo message with expiration date
     *
     * @param message the integer message
     * @param date    the expiration date
     * @param month   the expiration month
     * @param year    the expiration year
     */
    private void sendPromoWithExpiration(int message, int date, int month, int year) {
        sendLog("E#" + message + "#" + date + "#" + month + "#" + year);
        // Day, month and year are handed to playWithExpiration unchanged, with multiplier 0 for
        // the int form.
        sbSenderHelper.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20, 1, 0, message, date, month, year, this.band);
    }

    /**
     * Send the promo message with expiration date
     *
     * @param longmessage the long message
     * @param date        the expiration date
     * @param month       the expiration month
     * @param year        the expiration year
     */
    private void sendPromoWithExpiration(long longmessage, int date, int month, int year) {
        sendLog("E#" + longmessage + "#" + date + "#" + month + "#" + year);
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        sbSenderHelper.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20, 1, multiplier, message, date, month, year, this.band);
    }

    public static int[] stringToInts(String text) {
        // Each char becomes its UTF-16 code value, so "a1" gives [97, 49] and the array length
        // always equals the string length.
        int[] charArray = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            charArray[i] = text.charAt(i);
        }
        return charArray;
    }

    public static boolean validateText(String text) {
        if (text == null)
            return false;
        // Rejects null, anything longer than 32 chars, and any char outside A–T, a–t and 0–9,
        // because find stops at the first disallowed char. An empty string passes; "abc9" passes,
        // while "xyz" fails since x lies beyond t.
        if (text.length() > 32)
            return false;
        Pattern pattern;
        Matcher matcher;
        String allowedStr = "[^A-Ta-t0-9]";
        pattern = Pattern.compile(allowedStr);
        matcher = pattern.matcher(text);
        if (matcher.find()) {
            return false;
        }
        return true;
    }

    /**
     * Callback for sending data started
     */
    @Override
    public void onStartPlay() {
        senderCallback.onSendStart();
    }

    /**
     * Callback for sending data finished
     */
    @Override
    public void onStopPlay() {
        senderCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean isAuthorised, String messageNumber, String otp) {

    }

    @Override
    public void getDataSender(List<SenderItem> listMessage) {
        // The list callback is optional, and only the three-argument constructor sets it.
        if (messageListCallback != null)
            messageListCallback.onListDownloaded(listMessage);
    }

    /**
     * Ready only when both ids are at least 1. For example, (0, 5) writes an error log with both
     * ids and fires no readiness callback.
     */
    public void onInitSuccess(int packageId, int typeId) {
        boolean result = true;
        if (packageId < 1) result = false;
        if (typeId < 1) result = false;
        if (result)
            senderCallback.onSendReady(result);
        else
            Log.e("ERR", "Failed to start SB Sender service, pid:" + packageId + ", tid:" + typeId);
    }

    public void sendHarmonic(String soundSequence) {
        sendLog("H#" + soundSequence);
        // The sequence string goes to playHarmonic as is, without passing through validateText.
        sbSenderHelper.playHarmonic(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), soundSequence, this.band);
    }

    public static void sendLog(final String msg) {
        // Reads the static apiKey, deviceId and helper, so initLog must have run before any send.
        final SBEvent event = new SBEvent(apiKey, msg, deviceId);
        // enqueue sends asynchronously; the outcome is only written to the Android log and never
        // reaches the caller or affects playback.
        helper.api.logSend(event).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.i("Log Worker", "log send failed, code : " + response.code());
                    return;
                }
                try {
                    // Reading the body can throw IOException, which is printed here rather than
                    // passed on.
                    Log.i("Log Worker", "log send success, response : " + response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i("Log Worker", "log send failed");

            }
        });
    }
}
