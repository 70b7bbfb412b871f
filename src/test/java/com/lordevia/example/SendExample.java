/*
 * Every onSendReady and onSendFinish callback of both senders releases one permit on a shared
 * semaphore, and the test thread waits for the number of permits each step should produce before
 * it goes on. The two onSendStart callbacks and onAuthKeyGenerated only print, so no step waits on
 * them.
 */
package com.lordevia.example;

import android.content.Context;

import com.lordevia.TestAudio;
import com.lordevia.api.sender.SBAPIAuthSender;
import com.lordevia.api.sender.SBAPISender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, run under Robolectric against the stubs/ server (README): it starts a
 * sender and an auth sender, then sends each kind of message after the one before has finished.
 * The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SendExample {
    /**
     * Starts with no permits, so each waitFor blocks until callbacks have released enough.
     */
    final Semaphore finished = new Semaphore(0);

    void waitFor(int callbacks) throws InterruptedException {
        // tryAcquire takes all the permits at once or none; if fewer arrive within 30 seconds it
        // returns false and the test fails.
        if (!finished.tryAcquire(callbacks, 30, TimeUnit.SECONDS)) throw new AssertionError("no answer");
    }

    @Test
    public void run() throws Exception {
        // the API-key meta-data that the app's manifest gives
        Context context = TestAudio.giveApiKey("demo-key");
        SBAPISender sender = new SBAPISender(context, new SBAPISender.SenderCallback() {
            public void onSendStart() {
                System.out.println("sending");
            }

            public void onSendFinish() {
                System.out.println("sent");
                finished.release();
            }

            public void onSendReady(boolean isReady) {
                System.out.println("sender ready: " + isReady);
                finished.release();
            }
        }, list -> list.forEach(item -> System.out.println("message " + item.messageNumber + ": " + item.messageName)));
        SBAPIAuthSender authSender = new SBAPIAuthSender(context, new SBAPIAuthSender.AuthCallback() {
            public void onAuthKeyGenerated(String key) {
                System.out.println("auth key: " + key);
            }

            public void onSendStart() {
                System.out.println("sending auth key");
            }

            public void onSendFinish() {
                System.out.println("auth key sent");
                finished.release();
            }

            public void onSendReady(boolean isReady) {
                System.out.println("auth sender ready: " + isReady);
                finished.release();
            }
        });
        sender.initSender(context);
        authSender.initAuthSender(context);
        // Two permits: before any send, only the two onSendReady callbacks can release, one from
        // each sender.
        waitFor(2);
        sender.sendNumericMessage(1234);
        waitFor(1);
        // 9876543210 is larger than the int maximum of 2147483647, so it is passed as a long.
        sender.sendNumericMessage(9876543210L);
        waitFor(1);
        sender.sendTextMessage("Hello42");
        waitFor(1);
        sender.sendTextMessage("Hello, world"); // not A-T and 0-9: logged, not sent
        // There is no wait between the two sends, because the rejected text releases no permit;
        // the next waitFor(1) is met by the mixed message's onSendFinish.
        sender.sendMixedMessage("Offer", 7);
        waitFor(1);
        sender.sendHarmonic("do/re/mi");
        waitFor(1);
        // The auth sender's onSendFinish releases the same semaphore, so the last waitFor(1) waits
        // on the auth key send.
        authSender.sendAuthKey("JBFHX9CSUMMI2IFV");
        waitFor(1);
    }
}
