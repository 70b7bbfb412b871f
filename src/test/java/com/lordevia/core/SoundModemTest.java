package com.lordevia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevia.TestAudio;
import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SoundModemTest implements SBEncoder.Callback, SBEncoder.Listener {
    private final SBBufferData buffer = new SBBufferData(3000);
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final SBEncoder encoder = new SBEncoder(this);

    @Override
    public SBBufferData getEncodeBuffer() {
        return buffer;
    }

    @Override
    public void freeEncodeBuffer(SBBufferData data) {
        if (data == null) events.add("ended");
        else played.write(data.mData, 0, data.mFilledSize);
    }

    @Override
    public void onStartEncode() {
        events.add("start");
    }

    @Override
    public void onEndEncode() {
        events.add("end");
    }

    @Override
    public void onBeginEncode() {
        events.add("begin");
    }

    @Override
    public void onFinishEncode() {
        events.add("finish");
    }

    private byte[] take() {
        byte[] audio = played.toByteArray();
        played.reset();
        return audio;
    }

    @Test
    public void everyStartVariantDecodesBack() {
        int[] text = {'a', 'b', '7'};
        encoder.start(44100, 3000, "c", "a", text, 3, 0, false, "d", 2);
        assertEquals(List.of("user 0 multiplier 0 number 0 band 2 type 0 partner 0 negative 0 part 1/1 message ab7 token "), TestAudio.decode(take()));
        encoder.start(44100, 3000, "c", "a", 4, 0, false, "2026-12-01", "o1", "s2", "c3", 3);
        assertEquals(List.of("user 0 multiplier 4 number 0 band 3 type 0 partner 0 negative 0 part 1/1 message  token o1,s2,2026-12-01,c3"), TestAudio.decode(take()));
        encoder.start(44100, 3000, "c", "a", 7, 5, 2, -1234, 1, 1, 0, false, 1);
        assertEquals(List.of("user 0 multiplier 2 number 1234 band 1 type 7 partner 5 negative 1 part 1/1 message  token "), TestAudio.decode(take()));
        encoder.startText(44100, 3000, "c", "a", 15, 5, text, 3, 1, 1, 0, false, 0);
        assertEquals(List.of("user 0 multiplier 0 number 0 band 0 type 15 partner 5 negative 0 part 1/1 message ab7 token "), TestAudio.decode(take()));
        encoder.startMixed(44100, 3000, "c", "a", 9, 5, text, 3, 42, 0, false, 7);
        assertEquals(List.of("user 0 multiplier 0 number 42 band 7 type 9 partner 5 negative 0 part 1/1 message ab7 token "), TestAudio.decode(take()));
        encoder.startWithExpiration(44100, 3000, "c", "a", 20, 1, 0, 99, 31, 12, 2026, 0, false, 1);
        assertEquals(List.of("user 0 multiplier 0 number 99 band 1 type 20 partner 1 negative 0 part 1/1 message  token 31/12/2026"), TestAudio.decode(take()));
        encoder.startHarmonic(44100, 3000, "c", "a", "ab/cd", 0, false, 4);
        assertEquals(List.of("user 0 multiplier 0 number 0 band 4 type 0 partner 0 negative 0 part 1/1 message ab/cd/ token "), TestAudio.decode(take()));
    }

    @Test
    public void noiseAndDamagedFramesGiveNoMessage() {
        byte[] noise = new byte[88200];
        new Random(7).nextBytes(noise);
        assertEquals(List.of(), TestAudio.decode(noise));

        encoder.start(44100, 3000, "c", "a", 7, 5, 0, 1, 1, 1, 0, false, 1);
        byte[] one = take();
        encoder.start(44100, 3000, "c", "a", 7, 5, 0, 2, 1, 1, 0, false, 1);
        byte[] two = take();
        // the number of the first frame with the checksum of the second
        byte[] damaged = Arrays.copyOf(one, one.length);
        System.arraycopy(two, one.length / 2, damaged, one.length / 2, one.length - one.length / 2);
        assertEquals(List.of(), TestAudio.decode(damaged));
    }

    @Test
    public void stopFromAnotherThreadEndsARepeatingSession() throws InterruptedException {
        encoder.setListener(this);
        int[] token = {'a'};
        Thread session = new Thread(() -> encoder.start(44100, 3000, "c", "a", token, 1, 50, true, "d", 1));
        session.start();
        while (Collections.frequency(events, "end") < 2) Thread.sleep(5);
        encoder.stop();
        session.join(5000);
        assertFalse(session.isAlive());
        assertTrue(encoder.isStoped());
        List<String> order = new ArrayList<>(events);
        assertTrue(order.remove("ended"));
        int passes = Collections.frequency(order, "start");
        List<String> expected = new ArrayList<>(List.of("begin"));
        for (int i = 0; i < passes; i++) expected.addAll(List.of("start", "end"));
        expected.add("finish");
        assertEquals(expected, order);
        assertEquals(passes, TestAudio.decode(take()).size());
    }

    @Test
    public void decoderSettingsAndDistances() {
        encoder.start(44100, 3000, "c", "a", 7, 5, 0, 1, 1, 1, 0, false, 2);
        byte[] bandTwo = take();
        encoder.startHarmonic(44100, 3000, "c", "a", "ab", 0, false, 1);
        byte[] harmonic = take();
        TestAudio results = new TestAudio();
        VoiceDecoder decoder = new VoiceDecoder(results);
        decoder.startVR(decoder.getMaxEncoderIndex(), decoder.getMaxEncoderIndex());
        decoder.setValidBandVR(1);
        decoder.enableDecodeHarmonicSB(false, 1f, new int[0], 0);
        TestAudio.feed(decoder, bandTwo);
        TestAudio.feed(decoder, harmonic);
        assertEquals(List.of(), results.results);
        decoder.setValidBandVR(2);
        decoder.enableDecodeHarmonicSB(true, 1f, new int[0], 0);
        TestAudio.feed(decoder, bandTwo);
        TestAudio.feed(decoder, harmonic);
        assertEquals(2, results.results.size());
        decoder.stopVR();
        TestAudio.feed(decoder, bandTwo);
        assertEquals(2, results.results.size());

        assertEquals(5f, decoder.distanceFromAP(3f, 4f), 1e-4);
        // 0.001 degree of latitude is about 111 m
        assertTrue(decoder.isWithinRadius(51.5f, -0.12f, 51.501f, -0.12f, 120f));
        assertFalse(decoder.isWithinRadius(51.5f, -0.12f, 51.501f, -0.12f, 100f));
    }
}
