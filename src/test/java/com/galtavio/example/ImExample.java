/*
 * Runs a two-user walkthrough under Robolectric against an in-process ImServerStub. It starts the
 * server, points the address lookup at it and connects alice and bob, and both users print every
 * callback. alice then creates a session and sends to it. Nothing is asserted: the code waits on a
 * latch for each connection, then sleeps so the asynchronous replies can print before everything
 * shuts down.
 */
package com.galtavio.example;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.push.IMConfig;
import com.galtavio.push.YunConnection;
import com.galtavio.server.ImServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The library's example: two users talk through the IM server replacement of stubs/, on Robolectric.
 * Run it with: mvn -q test -Dtest=ImExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    //打印一个用户收到的一切
    static class Printer implements IMClient.onConnectionStatusChanged, IMClient.OnMessageReceiveListener, IMClient.SendCallback {
        private final String uid;
        /**
         * Released by the first status 1 callback, which the example treats as connected; run
         * waits on it before sending anything.
         */
        private final CountDownLatch connected = new CountDownLatch(1);

        Printer(String uid) {
            this.uid = uid;
        }

        @Override
        public void onChanged(int status, int code) {
            System.out.println(uid + " status " + status + "," + code);
            if (status == 1) {
                connected.countDown();
            }
        }

        @Override
        public void onMessage(String value, IMSession session, String message, String extra) {
            System.out.println(uid + " message [" + session.getId() + "|" + message + "] " + value);
        }

        @Override
        public void onReturnCode(int code, IMSession session, String message) {
            System.out.println(uid + " send result " + code + " [" + message + "]");
        }
    }

    @Test
    public void run() throws Exception {
        Map<String, String> accounts = new HashMap<String, String>();
        accounts.put("alice", "tokenA");
        accounts.put("bob", "tokenB");
        ImServerStub server = new ImServerStub(accounts);
        server.start();
        // Only the lookup address is set here; in YunConnectionTest an empty
        // IMConfig.Mqtt_Host_Url makes connect query this address and store the result.
        IMConfig.Im_Url_Address = server.lookupAddress();

        Printer alicePrinter = new Printer("alice");
        Printer bobPrinter = new Printer("bob");
        YunConnection alice = new YunConnection(RuntimeEnvironment.getApplication());
        YunConnection bob = new YunConnection(RuntimeEnvironment.getApplication());
        alice.connect("i", "appKey", "tokenA", "alice", alicePrinter, alicePrinter);
        bob.connect("i", "appKey", "tokenB", "bob", bobPrinter, bobPrinter);
        alicePrinter.connected.await();
        bobPrinter.connected.await();

        IMSession session = new IMSession();
        session.setId("s1");
        session.setMts("1");
        alice.updateSession(session, "welcome", alicePrinter, "alice,bob");
        alice.sendMessage(session, "hello bob", alicePrinter);
        alice.sendMessage(session, "how are you?", alicePrinter);
        // A fresh IMSession has an empty id and mts, so this send should come back as a failure
        // code through the callback, as YunConnectionTest expects for an empty id.
        alice.sendMessage(new IMSession(), "nowhere", alicePrinter);
        // A fixed wait stands in for a latch, since the output is only printed and there is
        // nothing to await.
        Thread.sleep(2000);

        alice.disConnect();
        bob.disConnect();
        server.stop();
    }
}
