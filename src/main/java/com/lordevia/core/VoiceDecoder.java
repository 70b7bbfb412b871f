/*
 * Wraps a native decoder library through native methods, and native code calls back into
 * onRecognized and onInitVRCallback. Decoded byte arrays become Strings before they reach the
 * Callback given at construction. Init status always goes to the log, but it is forwarded to the
 * receiver service's static instance only when both a callback and that instance exist.
 */
package com.lordevia.core;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.wrapper.SBLogHelper;

public class VoiceDecoder {
    static {
        // Runs once when the class is initialized; if the library cannot be found, loading throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("sbmodem");
    }

    /**
     * In Java only the constructor writes this field, setting it to zero; no Java code here reads
     * it.
     */
    private long mNativeDecoder;
    private Callback mCallback;

    public native void initVR(Context context, String licenseKey, String spkSignature, int maxEncoderIndex);
    public native void initVR(Context context, String licenseKey, String spkSignature);
    public native float distanceFromAP(float deviceGeoX, float deviceGeoY);
    public native boolean isWithinRadius(float lat1, float lng1, float lat2, float lng2, float radiusMeter);
    public native void setValidBandVR(int maxBandMultiplier);
    public native void startVR(int maxEncoderIndex, int maxBandMultiplier);
    public native void decodeSB(byte[] buf, int len);
    public native void stopVR();
    public native void uninitVR();
    public native int getMaxEncoderIndex();
    public native void enableDecodeHarmonicSB(boolean enabled, float customHarmonyVersion, int[] deviceModels, int geofenceHarmonicSB);

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;

    public static final int VOICE_DECODER_START = -1;
    public static final int VOICE_DECODER_END = -2;

    public VoiceDecoder(Callback callback) {
        mCallback = callback;
        mNativeDecoder = 0;
    }

    public interface Callback {
        void onVoiceDecoderResult(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType,
                                  int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken);
    }

    // Called from native code when a message has been decoded
    private void onRecognized(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType,
                              int partnerId, int isNegative, int partNumber, int totalParts, byte[] message, byte[] validationToken) {
        // With a null callback a decoded message is dropped without being logged.
        if (null != mCallback) {
            // The single-argument String constructor decodes with the platform default charset.
            String msg = new String(message);
            SBLogHelper.d("sbapi", "Message: " + msg);

            mCallback.onVoiceDecoderResult(userId, intMaxMultiplier, messageNum, bandId, messageType, partnerId, isNegative, partNumber, totalParts, msg, new String(validationToken));
        }
    }

    public void onInitVRCallback(int packageId, int typeId) {
        Log.i("Receiver Init", "Status Code: " + packageId + ", Access Level: " + typeId);
        // A null callback also suppresses the init notification even though the status was just
        // logged.
        if (null != mCallback) {
            if(SBAPIReceiverService.instance != null) {
                SBAPIReceiverService.instance.onInitSuccess(packageId, typeId);
            }
        }
    }
}
