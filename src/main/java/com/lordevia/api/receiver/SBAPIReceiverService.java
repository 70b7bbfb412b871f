package com.lordevia.api.receiver;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.lordevia.core.VoiceDecoder;
import com.lordevia.wrapper.NetworkHelper;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBEvent;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service that listens to the microphone and decodes the messages it hears, once the decoder's
 * licence check has let it start.
 */
public class SBAPIReceiverService extends Service implements VoiceDecoder.Callback {
    private static final int SAMPLE_RATE = 44100;
    public static SBAPIReceiverService instance;
    VoiceDecoder voiceDecoder;
    NetworkHelper helper;
    String apiKey;
    String deviceId;
    volatile boolean listening;
    Thread recordThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        helper = new NetworkHelper();
        apiKey = new SBConfig(this).getApiKey();
        deviceId = new SBDeviceUuidFactory(this).getDeviceUuid().toString();
        voiceDecoder = new VoiceDecoder(this);
        voiceDecoder.initVR(this, apiKey, getSignature());
        return START_STICKY;
    }

    private String getSignature() {
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return signatures == null || signatures.length == 0 ? "" : signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void onInitSuccess(int packageId, int typeId) {
        if (packageId < 1 || typeId < 1) {
            Log.e("ERR", "Failed to start SB Receiver service, pid:" + packageId + ", tid:" + typeId);
            return;
        }
        voiceDecoder.startVR(voiceDecoder.getMaxEncoderIndex(), voiceDecoder.getMaxEncoderIndex());
        listening = true;
        recordThread = new Thread(() -> {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            byte[] buffer = new byte[size];
            record.startRecording();
            while (listening) {
                int read = record.read(buffer, 0, size);
                if (read > 0) voiceDecoder.decodeSB(buffer, read);
            }
            record.stop();
            record.release();
        });
        recordThread.start();
    }

    @Override
    public void onVoiceDecoderResult(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType,
                                     int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken) {
        long number = (long) intMaxMultiplier * Integer.MAX_VALUE + (isNegative == 1 ? -messageNum : messageNum);
        String received = "R#" + (message.isEmpty() ? String.valueOf(number) : message);
        Log.i("Receiver", received + ", type:" + messageType + ", band:" + bandId);
        helper.api.logReceive(new SBEvent(apiKey, received, deviceId)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i("Log Worker", "log receive sent");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i("Log Worker", "log receive failed");
            }
        });
    }

    @Override
    public void onDestroy() {
        listening = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        voiceDecoder.stopVR();
        voiceDecoder.uninitVR();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
