package com.lordevia.api.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordevia.TestAudio;
import com.lordevia.wrapper.SenderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SenderTest implements SBAPISender.SenderCallback, SBAPIAuthSender.AuthCallback {
    static final String CONFIG = "{\"initCode\":\"c1\",\"appId\":\"a1\",\"sendType\":7,\"partnerId\":5,"
            + "\"messages\":[{\"messageNumber\":3,\"messageName\":\"Welcome\"}]}";
    final MockWebServer server = new MockWebServer();
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    ByteArrayOutputStream played;
    volatile int analyticCode = 200;
    Context context;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/api/v1/config?api_key=demo-key")) return new MockResponse().setBody(CONFIG);
                if (!request.getPath().startsWith("/api/v1/analytic/")) return new MockResponse().setResponseCode(404);
                posts.add(request.getPath() + " " + request.getBody().readUtf8());
                return new MockResponse().setResponseCode(analyticCode).setBody("ok");
            }
        });
        server.start();
        System.setProperty("sb.api.url", server.url("/").toString());
        SBAPISender.sbRemoteConfig = null;
        SBAPISender.helper = null;
        context = TestAudio.giveApiKey("demo-key");
        played = TestAudio.capturePlayback();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Override
    public void onSendStart() {
        events.add("start");
    }

    @Override
    public void onSendFinish() {
        events.add("finish");
    }

    @Override
    public void onSendReady(boolean isReady) {
        events.add("ready " + isReady);
    }

    @Override
    public void onAuthKeyGenerated(String key) {
        events.add("key " + key);
    }

    String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    SBAPISender startSender(SBAPISender.MessageListCallback list) throws InterruptedException {
        SBAPISender sender = new SBAPISender(context, this, list);
        sender.initSender(context);
        assertEquals("ready true", next());
        return sender;
    }

    /** The messages decoded from what was played between onSendStart and onSendFinish. */
    List<String> playedMessages() throws InterruptedException {
        assertEquals("start", next());
        assertEquals("finish", next());
        List<String> messages = TestAudio.decode(played.toByteArray());
        played.reset();
        return messages;
    }

    @Test
    public void numberIsPlayedAndLogged() throws Exception {
        SBAPISender sender = startSender(null);
        sender.setBandId(2);
        sender.sendNumericMessage(1234);
        assertEquals(List.of("user 0 multiplier 0 number 1234 band 2 type 7 partner 5 negative 0 part 1/1 message  token "), playedMessages());
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.startsWith("/api/v1/analytic/send ") && post.contains("\"message\":\"N#1234\"")
                && post.contains("\"apiKey\":\"demo-key\""));

        // the log server's error answer is logged as a failure
        analyticCode = 500;
        sender.sendNumericMessage(5);
        playedMessages();
        posts.poll(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Log Worker").size() < 2; i++) Thread.sleep(50);
        assertEquals("log send failed, code : 500", ShadowLog.getLogsForTag("Log Worker").get(1).msg);
    }

    @Test
    public void unknownOrMissingKeyGivesNoReady() throws Exception {
        TestAudio.giveApiKey("wrong-key");
        new SBAPISender(context, this).initSender(context);
        server.takeRequest(10, TimeUnit.SECONDS);
        TestAudio.giveApiKey(null);
        new SBAPISender(context, this).initSender(context);
        assertEquals(null, events.poll(1, TimeUnit.SECONDS));
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("(ERR2)")).count());
    }

    @Test
    public void longTextMixedAndHarmonicArePlayed() throws Exception {
        SBAPISender sender = startSender(null);
        long big = 5L * Integer.MAX_VALUE + 17;
        sender.sendNumericMessage(big);
        assertEquals(List.of("user 0 multiplier 5 number 17 band 1 type 7 partner 5 negative 0 part 1/1 message  token "), playedMessages());
        sender.sendNumericMessage(-big);
        assertEquals(List.of("user 0 multiplier -5 number 17 band 1 type 7 partner 5 negative 1 part 1/1 message  token "), playedMessages());
        sender.sendTextMessage("Hello1");
        assertEquals(List.of("user 0 multiplier 0 number 0 band 1 type 15 partner 5 negative 0 part 1/1 message hello1 token "), playedMessages());
        sender.sendTextMessage("no way");
        sender.sendTextMessage("A123456789012345678901234567890123");
        sender.sendMixedMessage("ab", 42);
        assertEquals(List.of("user 0 multiplier 0 number 42 band 1 type 9 partner 5 negative 0 part 1/1 message ab token "), playedMessages());
        sender.sendHarmonic("do/re/mi");
        assertEquals(List.of("user 0 multiplier 0 number 0 band 1 type 0 partner 0 negative 0 part 1/1 message do/re/mi/ token "), playedMessages());
    }

    @Test
    public void authKeyIsShownAndPlayedWithoutASender() throws Exception {
        new SBAPIAuthSender(context, this).initAuthSender(context);
        assertEquals("ready true", next());
        SBAPIAuthSender.instance.sendAuthKey("JBSWY3DPEHPK3PXP");
        String key = next();
        assertTrue(key, key.matches("key \\d{6}"));
        int otp = Integer.parseInt(key.substring(4));
        assertEquals(List.of("user 0 multiplier 0 number " + otp + " band 1 type 18 partner 1 negative 0 part 1/1 message  token "), playedMessages());
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertTrue(post, post.contains("\"message\":\"A#" + otp + "\""));
    }

    @Test
    public void messageListReachesTheApp() throws Exception {
        List<SenderItem> received = new ArrayList<>();
        startSender(received::addAll);
        assertEquals(1, received.size());
        assertEquals(3, received.get(0).messageNumber);
        assertEquals("Welcome", received.get(0).messageName);
    }
}
