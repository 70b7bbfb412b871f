package com.lordevia.api.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordevia.TestAudio;
import com.lordevia.api.sender.SBAPISender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void licenceRefusesThenHeardMessagesArePosted() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"initCode\":\"c1\",\"appId\":\"a1\",\"sendType\":7,\"partnerId\":5}"));
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        System.setProperty("sb.api.url", server.url("/").toString());
        Context context = TestAudio.giveApiKey("demo-key");

        // what a sender plays
        SBAPISender.sbRemoteConfig = null;
        ByteArrayOutputStream played = TestAudio.capturePlayback();
        CountDownLatch ready = new CountDownLatch(1), finished = new CountDownLatch(1);
        SBAPISender sender = new SBAPISender(context, new SBAPISender.SenderCallback() {
            public void onSendStart() {
            }

            public void onSendFinish() {
                finished.countDown();
            }

            public void onSendReady(boolean isReady) {
                ready.countDown();
            }
        });
        sender.initSender(context);
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        sender.sendNumericMessage(4321);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        server.takeRequest(10, TimeUnit.SECONDS);
        server.takeRequest(10, TimeUnit.SECONDS);

        ByteBuffer microphone = ByteBuffer.wrap(played.toByteArray());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int n = Math.min(sizeInBytes, microphone.remaining());
                microphone.get(audioData, offsetInBytes, n);
                return n;
            }
        });
        ServiceController<SBAPIReceiverService> controller = Robolectric.buildService(SBAPIReceiverService.class).create().startCommand(0, 1);
        assertEquals(1, ShadowLog.getLogsForTag("ERR").size());
        assertTrue(ShadowLog.getLogsForTag("ERR").get(0).msg.contains("pid:0, tid:0"));
        assertEquals(played.size(), microphone.remaining());

        SBAPIReceiverService.instance.onInitSuccess(1, 1);
        RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v1/analytic/receive", post.getPath());
        assertTrue(post.getBody().readUtf8().contains("\"message\":\"R#4321\""));
        controller.destroy();
    }
}
