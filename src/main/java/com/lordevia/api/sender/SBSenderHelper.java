package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBEncoder;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.util.List;

/**
 * Plays messages for a sender: each play runs an SBEncoder session on its own thread and writes
 * the encoded audio to an AudioTrack.
 */
public class SBSenderHelper implements SBEncoder.Callback, SBEncoder.Listener {
    private static final int SAMPLE_RATE = 44100;
    private static final int MUX_INTERVAL = 0;
    public static SBSenderHelper instance;
    Context context;
    SBAPISenderCallBack callBack;
    SBRemoteConfig remoteConfig;
    SBEncoder encoder;
    AudioTrack audioTrack;
    SBBufferData buffer;
    int bufferSize;

    public interface SBAPISenderCallBack {
        void onStartPlay();

        void onStopPlay();

        void onAuthorised(Boolean isAuthorised, String messageNumber, String otp);

        void getDataSender(List<SenderItem> listMessage);
    }

    public SBSenderHelper(Context context, SBAPISenderCallBack callBack, SBRemoteConfig remoteConfig) {
        this.context = context;
        this.callBack = callBack;
        this.remoteConfig = remoteConfig;
    }

    public void Init() {
        instance = this;
        encoder = new SBEncoder(this);
        encoder.init(context);
        encoder.setListener(this);
        bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        buffer = new SBBufferData(bufferSize);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        callBack.getDataSender(remoteConfig.getMessageList());
    }

    public void Play(final String initCode, final String appId, final int sendType, final int partnerId, final int multiplier,
                     final int message, final int minimumPeriodMin, final int minimumPeriodHr, final int band) {
        new Thread(() -> encoder.start(SAMPLE_RATE, bufferSize, initCode, appId, sendType, partnerId, multiplier, message,
                minimumPeriodMin, minimumPeriodHr, MUX_INTERVAL, false, band)).start();
    }

    public void playText(final String initCode, final String appId, final int type, final int partnerId, final int[] tokens,
                         final int len, final int min, final int hr, final int band) {
        new Thread(() -> encoder.startText(SAMPLE_RATE, bufferSize, initCode, appId, type, partnerId, tokens, len, min, hr,
                MUX_INTERVAL, false, band)).start();
    }

    public void playMixed(final String initCode, final String appId, final int type, final int partnerId, final int[] tokens,
                          final int len, final int messageNumber, final int band) {
        new Thread(() -> encoder.startMixed(SAMPLE_RATE, bufferSize, initCode, appId, type, partnerId, tokens, len,
                messageNumber, MUX_INTERVAL, false, band)).start();
    }

    public void playWithExpiration(final String initCode, final String appId, final int type, final int category,
                                   final int multiplier, final int message, final int date, final int month, final int year,
                                   final int band) {
        new Thread(() -> encoder.startWithExpiration(SAMPLE_RATE, bufferSize, initCode, appId, type, category, multiplier,
                message, date, month, year, MUX_INTERVAL, false, band)).start();
    }

    public void playHarmonic(final String initCode, final String appId, final String sequence, final int band) {
        new Thread(() -> encoder.startHarmonic(SAMPLE_RATE, bufferSize, initCode, appId, sequence, MUX_INTERVAL, false,
                band)).start();
    }

    @Override
    public SBBufferData getEncodeBuffer() {
        return buffer;
    }

    /**
     * Writes the filled bytes of a returned buffer to the track; a null buffer ends the session.
     */
    @Override
    public void freeEncodeBuffer(SBBufferData data) {
        if (data == null) {
            audioTrack.stop();
        } else {
            audioTrack.write(data.mData, 0, data.mFilledSize);
        }
    }

    @Override
    public void onStartEncode() {
    }

    @Override
    public void onEndEncode() {
    }

    @Override
    public void onBeginEncode() {
        audioTrack.play();
        callBack.onStartPlay();
    }

    @Override
    public void onFinishEncode() {
        callBack.onStopPlay();
    }
}
