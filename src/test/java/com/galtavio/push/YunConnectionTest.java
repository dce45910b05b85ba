/*
 * Drives YunConnection end to end against an in-process ImServerStub under Robolectric, and checks
 * the Recorder lines of each user. Before each test a fresh server for alice and bob is started,
 * and the lookup address and the MQTT host are pointed at it. After each test the server stops and
 * the saved host is put back. The helpers fake network loss through Robolectric shadows, restart
 * the server on its fixed port and count sender threads by class name.
 */
package com.galtavio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtavio.imlib.IMSession;
import com.galtavio.server.ImServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YunConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by reference with every ImServerStub made here, so a token changed mid-test also
     * reaches servers built by later restarts.
     */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private ImServerStub server;
    private String hostUrl;

    @Before
    public void startServer() throws Exception {
        // IMConfig fields are static, so the host is saved for stopServer to restore; otherwise it
        // would leak into later tests.
        hostUrl = IMConfig.Mqtt_Host_Url;
        accounts.put("alice", "tokenA");
        accounts.put("bob", "tokenB");
        server = new ImServerStub(accounts);
        server.start();
        IMConfig.Im_Url_Address = server.lookupAddress();
        IMConfig.Mqtt_Host_Url = "tcp://" + ImServerStub.HOST + ":" + ImServerStub.MQTT_PORT;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        IMConfig.Mqtt_Host_Url = hostUrl;
    }

    private void restartServer() throws Exception {
        server.stop();
        // Leaves a gap with nothing listening before the new server binds the same fixed MQTT
        // port.
        Thread.sleep(1500);
        server = new ImServerStub(accounts);
        server.start();
    }

    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Every network known to the shadowed ConnectivityManager gets the state; the
            // broadcast is then sent and the main looper idled, so receivers run before this
            // returns.
            shadowOf(info).setConnectionStatus(state);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private YunConnection connect(String uid, Recorder recorder) throws InterruptedException {
        YunConnection connection = new YunConnection(context);
        connection.connect("i", "appKey", accounts.get(uid), uid, recorder, recorder);
        // Waits up to Recorder's 20-second limit for the (1,0) status that these tests treat as
        // connected, and fails otherwise.
        recorder.await("status 1,0");
        return connection;
    }

    private int senderThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches on the simple class name only; callers compare counts taken before and
            // after, not against a fixed number.
            if (thread.getClass().getSimpleName().equals("SendMessageManage")) {
                count++;
            }
        }
        return count;
    }

    private IMSession session(String id, String mts) {
        IMSession session = new IMSession();
        session.setId(id);
        session.setMts(mts);
        return session;
    }

    private String checkConnect(String token, String uid) {
        Recorder recorder = new Recorder();
        YunConnection connection = new YunConnection(context);
        connection.connect("i", "appKey", token, uid, recorder, recorder);
        // Disconnects at once and reads the queue without waiting, so only events reported inside
        // connect itself appear in the string.
        connection.disConnect();
        return recorder.events.toString();
    }

    @Test
    public void connectChecksTokenUidAndNetworkBeforeAnyTraffic() {
        assertEquals("[status 100,5]", checkConnect("", "alice"));
        assertEquals("[status 100,4]", checkConnect("tokenA", ""));
        setNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals("[status 3,0]", checkConnect("tokenA", "alice"));
    }

    @Test
    public void sendChecksSessionIdAndMts() {
        Recorder recorder = new Recorder();
        YunConnection connection = new YunConnection(context);
        // No connect is made: a null session, an empty id and an empty mts must each be answered
        // through the callback, with codes 23, 24 and 25 in call order.
        connection.sendMessage(null, "m", recorder);
        connection.sendMessage(session("", "1"), "m", recorder);
        connection.updateSession(session("s1", ""), "m", recorder, "alice");
        assertEquals("[sent 23|m, sent 24|m, sent 25|m]", recorder.events.toString());
    }

    @Test
    public void connectLooksUpTheServerAddress() throws Exception {
        IMConfig.Mqtt_Host_Url = "";
        Recorder alice = new Recorder();
        YunConnection connection = new YunConnection(context);
        connection.connect("i", "appKey", "tokenA", "alice", alice, alice);
        alice.await("status 0,0");
        alice.await("status 1,0");
        assertEquals("tcp://127.0.0.1:1883", IMConfig.Mqtt_Host_Url);
        connection.disConnect();

        IMConfig.Mqtt_Host_Url = "";
        server.stop();
        connection.connect("i", "appKey", "tokenA", "alice", alice, alice);
        alice.await("status 100,101");
        connection.disConnect();
    }

    @Test
    public void wrongTokenIsRefusedWithoutRetry() throws Exception {
        Recorder alice = new Recorder();
        YunConnection connection = new YunConnection(context);
        connection.connect("i", "appKey", "wrong", "alice", alice, alice);
        alice.await("status 0,0");
        alice.await("status 100,5");
        // No further status for three seconds shows that the refused login is not retried.
        alice.assertNone("status.*", 3000);
        connection.disConnect();
    }

    @Test
    public void sentMessagesAreAnsweredAndPassedOn() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        YunConnection a = connect("alice", alice);
        YunConnection b = connect("bob", bob);
        // bob registers s1 with both members first, because the stub forwards only to members
        // recorded from an updateSession.
        b.updateSession(session("s1", "1"), "", bob, "alice,bob");
        bob.await("message s1||");
        for (String text : new String[]{"one", "two"}) {
            a.sendMessage(session("s1", "1"), text, alice);
            // For each text alice expects her send result 20, then her own echo on s1; bob's copy
            // has an empty session id and message, with the text only in the raw JSON value.
            alice.await("sent 20|" + text);
            assertTrue(alice.await("message s1|" + text + "|").contains("\"message\":\"" + text + "\""));
            assertTrue(bob.await("message ||").contains("\"message\":\"" + text + "\""));
        }
        a.disConnect();
        b.disConnect();
    }

    @Test
    public void updatedSessionIsAnsweredAndPassedOnToMembers() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        YunConnection a = connect("alice", alice);
        YunConnection b = connect("bob", bob);
        IMSession session = session("s2", "1");
        session.setForce(true);
        a.updateSession(session, "join", alice, "alice,bob");
        alice.await("sent 20|join");
        assertTrue(alice.await("message s2|join|").contains("\"force\":true"));
        String passedOn = bob.await("message ||");
        assertTrue(passedOn.contains("\"cmd\":\"updateSession\"") && passedOn.contains("\"members\":\"alice,bob\""));
        // The stub removes y2wMessageId before forwarding, so only the sender's echo carries it.
        assertFalse(passedOn.contains("y2wMessageId"));
        a.disConnect();
        b.disConnect();
    }

    @Test
    public void sameUidAndKickGroupElsewhereKicksTheFirst() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        YunConnection a = connect("alice", first);
        YunConnection b = connect("alice", second);
        // Both connections log in as alice: the first must get (100,10), and the second gets no
        // 100 status within two seconds.
        first.await("status 100,10");
        second.assertNone("status 100.*", 2000);
        a.disConnect();
        b.disConnect();
    }

    @Test
    public void reconnectsAfterADropAndWithANewToken() throws Exception {
        Recorder alice = new Recorder();
        YunConnection a = connect("alice", alice);
        // The restart alone must produce (100,0) and then (1,0), with no call from the test.
        restartServer();
        alice.await("status 100,0");
        alice.await("status 1,0");

        //服务端一秒内没有回应时, 不放弃这次连接
        server.stop();
        alice.await("status 100,0");
        Thread.sleep(1500);
        // A bare socket replaces the server, accepting connections for four seconds without ever
        // answering and counting the client's attempts.
        ServerSocket slow = new ServerSocket();
        slow.setReuseAddress(true);
        slow.bind(new InetSocketAddress(ImServerStub.HOST, ImServerStub.MQTT_PORT));
        List<Socket> attempts = new ArrayList<Socket>();
        long end = System.currentTimeMillis() + 4000;
        try {
            while (true) {
                // The timeout shrinks to the time left but never goes below 1 ms, because 0 would
                // mean waiting forever.
                slow.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                attempts.add(slow.accept());
            }
        } catch (SocketTimeoutException e) {
        }
        for (Socket attempt : attempts) {
            attempt.close();
        }
        slow.close();
        //断开的连接自己可能再试一次
        assertTrue(attempts.size() + " attempts", attempts.size() <= 2);
        accounts.put("alice", "tokenA2");
        // reConnect is called while nothing listens; the restarted server accepts tokenA2 because
        // accounts already holds it.
        a.reConnect("tokenA2");
        restartServer();
        alice.await("status 1,0");

        //再次连接后只有一个发送线程
        int senders = senderThreads();
        a.disConnect();
        // A null token must log in again with tokenA2, so it keeps the previous token.
        a.reConnect(null);
        alice.await("status 1,0");
        assertEquals(senders, senderThreads());
        a.disConnect();
    }

    @Test
    public void networkLostStopsRetriesUntilItIsBack() throws Exception {
        Recorder alice = new Recorder();
        YunConnection a = connect("alice", alice);
        setNetwork(NetworkInfo.State.DISCONNECTED);
        alice.await("status 3,0");
        server.stop();
        alice.await("status 100,0");
        // While the network is down the drop must not start a new attempt, so no (0,0) may appear
        // for three seconds.
        alice.assertNone("status 0,0", 3000);
        restartServer();
        setNetwork(NetworkInfo.State.CONNECTED);
        alice.await("status 0,0");
        alice.await("status 1,0");
        a.disConnect();
    }

    @Test
    public void unansweredCommandIsSentAgain() throws Exception {
        Recorder alice = new Recorder();
        YunConnection a = connect("alice", alice);
        server.stop();
        alice.await("status 100,0");
        // The command is queued while the client is disconnected; its echo after the restart shows
        // that it was sent again.
        a.sendMessage(session("s1", "1"), "later", alice);
        restartServer();
        alice.await("message s1|later|");
        a.disConnect();
    }

    @Test
    public void disconnectedClientNeitherReconnectsNorReceives() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        YunConnection a = connect("alice", alice);
        YunConnection b = connect("bob", bob);
        b.updateSession(session("s3", "1"), "", bob, "alice,bob");
        alice.await("message ||");
        a.disConnect();
        //收到(100,0)时连接已关闭
        alice.await("status 100,0");
        b.sendMessage(session("s3", "1"), "after", bob);
        bob.await("message s3|after|");
        // The regex matches a (0,0) or (1,0) status, or any message line, so neither a reconnect
        // nor bob's forwarded message may reach alice.
        alice.assertNone("status [01],0|message.*", 3000);
        b.disConnect();
    }
}
