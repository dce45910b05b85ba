package com.galtavio.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtavio.imlib.IMSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YunConnectionTest {

    static void setNetwork(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }

    private String connect(String token, String uid) {
        Recorder recorder = new Recorder();
        YunConnection connection = new YunConnection(RuntimeEnvironment.getApplication());
        connection.connect("i", "appKey", token, uid, recorder, recorder);
        connection.disConnect();
        return recorder.events.toString();
    }

    @Test
    public void connectChecksTokenUidAndNetworkBeforeAnyTraffic() {
        assertEquals("[status 100,5]", connect("", "alice"));
        assertEquals("[status 100,4]", connect("tokenA", ""));
        setNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals("[status 3,0]", connect("tokenA", "alice"));
    }

    @Test
    public void sendChecksSessionIdAndMts() {
        Recorder recorder = new Recorder();
        YunConnection connection = new YunConnection(RuntimeEnvironment.getApplication());
        IMSession session = new IMSession();
        connection.sendMessage(null, "m", recorder);
        connection.sendMessage(session, "m", recorder);
        session.setId("s1");
        connection.updateSession(session, "m", recorder, "alice");
        assertEquals("[sent 23|m, sent 24|m, sent 25|m]", recorder.events.toString());
    }
}
