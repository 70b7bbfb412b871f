package com.lordevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.lordevia.core.VoiceDecoder;
import com.lordevia.wrapper.SBConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests share: the app's API-key meta-data, the audio that AudioTracks play, and a
 * decoder that turns audio back into one line per message.
 */
public final class TestAudio implements VoiceDecoder.Callback {
    public final List<String> results = new ArrayList<>();

    public static Context giveApiKey(String apiKey) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(SBConfig.API_KEY, apiKey);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        return context;
    }

    public static ByteArrayOutputStream capturePlayback() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        return played;
    }

    /** Feeds silence, then the audio, in chunks of an odd size. */
    public static void feed(VoiceDecoder decoder, byte[] audio) {
        byte[] stream = new byte[4000 + audio.length];
        System.arraycopy(audio, 0, stream, 4000, audio.length);
        for (int at = 0; at < stream.length; at += 999) {
            byte[] chunk = Arrays.copyOfRange(stream, at, Math.min(at + 999, stream.length));
            decoder.decodeSB(chunk, chunk.length);
        }
    }

    /** The messages that a started decoder finds in the audio. */
    public static List<String> decode(byte[] audio) {
        TestAudio results = new TestAudio();
        VoiceDecoder decoder = new VoiceDecoder(results);
        decoder.startVR(decoder.getMaxEncoderIndex(), decoder.getMaxEncoderIndex());
        feed(decoder, audio);
        decoder.uninitVR();
        return results.results;
    }

    @Override
    public void onVoiceDecoderResult(int userId, int intMaxMultiplier, int messageNum, int bandId, int messageType,
                                     int partnerId, int isNegative, int partNumber, int totalParts, String message, String validationToken) {
        results.add("user " + userId + " multiplier " + intMaxMultiplier + " number " + messageNum + " band " + bandId
                + " type " + messageType + " partner " + partnerId + " negative " + isNegative + " part " + partNumber
                + "/" + totalParts + " message " + message + " token " + validationToken);
    }
}
