package com.lordevia.core;

import android.content.Context;

/**
 * Java side of a native encoder: the native methods turn each message into sound and write it into
 * buffers borrowed from the Callback.
 */
public class VoiceEncoder {
    static {
        System.loadLibrary("sbmodem");
    }

    private long mNativeEncoder;
    private Callback mCallback;

    public native void initSB(Context context, String companyId, String appId, int userId, int messageEncoderIndex);
    public native void startSB(int sampleRate, int bufferSize);
    public native void encodeMsgSB(int messageEncoderIndex, int[] token, int len);
    public native void encodeValidationSB(int messageEncoderIndex, int messageMultiplier, String orderId, String seller, String date, String customer);
    public native void encodeSB(int messageEncoderIndex, int retailerId, int retailerCategory, int messageMultiplier, int messageNumber, int minimumPeriodMin, int minimumPeriodHr);
    public native void encodeTextSB(int messageEncoderIndex, int retailerId, int retailerCategory, int[] token, int len, int minimumPeriodMin, int minimumPeriodHr);
    public native void encodeMixSB(int messageEncoderIndex, int retailerId, int retailerCategory, int[] token, int len, int minimumPeriod);
    public native void encodeWithDateSB(int messageEncoderIndex, int retailerId, int categoryId, int messageMultiplier, int messageNumber, int expirationDate, int expirationMonth, int expirationYear);
    public native void encodeHarmonicSB(int[] token, int len, int count);
    public native void stopSB();
    public native void uninitSB();
    public native int getMaxEncoderIndex();

    public VoiceEncoder(Callback callback) {
        mCallback = callback;
        mNativeEncoder = 0;
    }

    /**
     * Lends the buffers that the native encoder fills, and hears of each frame's symbols.
     */
    public interface Callback {
        byte[] getVoiceEncoderBuffer();

        void freeVoiceEncoderBuffer(int nFilledBytesSize);

        void onVoiceEncoderToken(int[] token);
    }
}
