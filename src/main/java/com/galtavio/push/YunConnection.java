/*
 * Keeps an MQTT link open for an IM client through the fusesource callback API, sends queued
 * messages and tracks whether the server echoed them, and reconnects after drops. connect stores
 * credentials, registers a connectivity receiver, starts a one-second timer for sendListDeal,
 * starts a fresh SendMessageManage worker, resolves the broker host, and then calls mQttConnect. A
 * connection counts as up only when the broker publishes returnCode 11, while TracerEntity reads
 * the first inbound frame for refusal codes. Outgoing messages go from publish into
 * sendMessagequeue, then to the worker, which records them in sendQueueHashMap and publishes them.
 * They stay there until an echo carrying their y2wMessageId arrives or sendListDeal gives up. The
 * flags and timer tasks are read and written by the MQTT listener, the timer thread, the worker
 * thread and the broadcast receiver; only connect and reConnect are synchronized.
 */
package com.galtavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.message.IMMessage;
import com.galtavio.utils.IMHttpUtil;
import com.galtavio.utils.IMStringUtil;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogFileUtil;
import com.galtavio.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;

public class YunConnection {
    private String TAG = YunConnection.class.getSimpleName();
    private String MQTT_HOST_PORT = "";
    private MQTT mqtt = null;
    /**
     * MQTT client id built by getClientId. Its first character is a flag rewritten on each connect
     * and the rest stays fixed until disConnect empties it. The listener, timeout and send-failure
     * reconnect paths all skip reconnecting while it is empty.
     */
    private String clientId = "";
    private Context context = null;
    private String appKey = "";
    /**
     * Segment placed after the leading flag and '1' when a new client id is generated; becomes "i"
     * when empty.
     */
    private String kickGroup = "";
    private String token = "";
    private String uid = "";

    /**
     * Current callback connection; replaced by every mQttConnect and set to null by disConnect.
     */
    public CallbackConnection connection;
    private IMClient.OnMessageReceiveListener messageReceiveListener = null;
    private IMClient.onConnectionStatusChanged connectionStatusChanged = null;
    private NetWorkBroadCastReceiver mConnectivityChanged;
    /**
     * Set to true when the receiver sees the network drop. While it is true, the listener,
     * timeout, refusal-code-7 and send-failure paths do not reconnect. The network-restored branch
     * or the five-tick poll in connectMqttTask sets it back to false.
     */
    private boolean allowReconnect = false; //是否停止重试
    private int reconnectingTimes = 0; //出错重连次数
    /**
     * Published messages waiting for a server echo, keyed by y2wMessageId. It is a
     * ConcurrentHashMap because the worker thread, the timer and the MQTT listener all touch it.
     */
    private Map<String, SendQueue> sendQueueHashMap = new ConcurrentHashMap<String, SendQueue>();
    /**
     * Daemon timer shared by sendQueueTask, connectMqttTask and oneConnectTask.
     */
    private Timer sendQueueTimer;  //发送队列的定时器
    private TimerTask sendQueueTask; //发送队列的定时任务
    /**
     * Once-per-second reconnect watcher created by delayedReconnect(false); at most one exists,
     * because creation is skipped while this field is non-null.
     */
    private TimerTask connectMqttTask;
    /**
     * One-shot 30-second connect timeout armed by mQttConnect and cancelled on returnCode 11, on
     * disconnect and on refusal codes.
     */
    private TimerTask oneConnectTask;
    /**
     * Worker thread that drains sendMessagequeue; connect replaces it with a new one each time.
     */
    private SendMessageManage sendMessageManage;
    /**
     * Wake-up signal for the worker. It creates a fresh latch of count 1 before waiting on an
     * empty queue, and publish and republish count it down after adding an item.
     */
    private CountDownLatch countDownLatch;
    private String logFileName = "yunCon.txt";

    public YunConnection(Context context) {
        this.context = context;
    }

    /**
     * Handles CONNECTIVITY_ACTION broadcasts. When any network is connected, it reconnects
     * immediately if a drop was recorded earlier or a connection was confirmed before. When the
     * network is lost, it blocks reconnects and reports status 3.
     */
    public class NetWorkBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isNetworkAvailable(context)) {
                    //恢复网络
                    LogFileUtil.writeTxtFile("网络恢复重连" + allowReconnect,"20180101log.txt");
                    // allowReconnect must be false before delayedReconnect(true) is called,
                    // because that method only reconnects while it is false.
                    if(allowReconnect){
                        allowReconnect = false;
                        delayedReconnect(true);
                    }else {
                        // With no drop recorded, reconnect only if a returnCode 11 confirmation
                        // has happened at some point.
                        if(connectedOnce){
                            allowReconnect = false;
                            delayedReconnect(true);
                        }
                    }
                } else {
                   //断开网络
                    LogFileUtil.writeTxtFile("网络断开","20180101log.txt");
                    // Records the drop so that reconnect triggers wait. connectionStatusChanged is
                    // already set here, because connect assigns it before registering this
                    // receiver.
                    allowReconnect = true;
                    connectionStatusChanged.onChanged(3, 0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when any entry from getAllNetworkInfo is in CONNECTED state, and false when the
     * service or the array is missing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }


    /**
     * 该标识只进行连接是否成功的标识，如果成功后期的异常由callback来监听。
     */
    private boolean ismqttConnected = false;
    private boolean isreconnect = false;
    /**
     * Set on returnCode 11 and cleared by connect; getClientId uses it to choose a leading '1' or
     * '0'.
     */
    private boolean issuccessed = false;
    /**
     * True from the start of mQttConnect until success, disconnect, timeout or refusal;
     * mQttConnect returns at once while it is set.
     */
    private boolean isConnecting = false;
    /**
     * Result of connection.connect. Success is only logged, because the connection counts as
     * established only when the server publishes returnCode 11.
     */
    final Callback connectCallBack = new Callback() {
        @Override
        public void onSuccess(Object value) {
            LogFileUtil.writeTxtFile("连接成功...","20180101log.txt");
        }

        @Override
        public void onFailure(Throwable value) {
            // A failure reported while isConnecting is still set ends here, which leaves recovery
            // to oneConnectTask.
            if (isConnecting) {
                return;
            }

            if (oneConnectTask != null) {
                try {
                    oneConnectTask.cancel();
                    oneConnectTask = null;
                } catch (Exception e) {

                }
            }
            ismqttConnected = false;
            isConnecting = false;
            //判断是否包含Already connected
            String strfail = value.getMessage();
            // The library's "Already connected" failure is treated as an established link and
            // reported as status 1.
            if (strfail != null && strfail.equals("Already connected")) {
                reconnectingTimes = 0;
                connectionStatusChanged.onChanged(1, 0);
                return;
            }
        }
    };

    /**
     * Shared callback for every disconnect call; both outcomes are ignored.
     */
    final Callback disConnectCallBack = new Callback() {
        @Override
        public void onSuccess(Object value) {
        }

        @Override
        public void onFailure(Throwable value) {
        }
    };

    //服务端发生错误,通知客户端:returnCode:10(服务端踢除)
    final Listener connectListener = new Listener() {

        @Override
        public void onConnected() {
        }

        // Cancels the connect timeout, reports status 100 with reason 0, closes the connection,
        // and schedules a delayed reconnect unless the network is down or disConnect has emptied
        // clientId.
        @Override
        public void onDisconnected() {
            if (oneConnectTask != null) {
                try {
                    oneConnectTask.cancel();
                    oneConnectTask = null;
                } catch (Exception e) {

                }
            }
            ismqttConnected = false;
            isConnecting = false;
            if (connectionStatusChanged != null) {
                connectionStatusChanged.onChanged(100, 0);
            }
            LogUtil.getInstance().log(TAG, "disconnected 连接已断开", null);

            LogFileUtil.writeTxtFile("连接断开disconnected"+allowReconnect+"clientId"+clientId,"20180101log.txt");

            if (connection != null) {
                connection.disconnect(disConnectCallBack);
            }

            if (!allowReconnect && !IMStringUtil.isEmpty(clientId)) {
                delayedReconnect(false);
            }
        }

        @Override
        public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
            final String value = body.utf8().toString();
            String topicName = topic.toString();
            Json json = new Json(value);
            String returnCode = json.getStr("returnCode");
            // The test runs on the raw text. If the id is not in sendQueueHashMap, because it was
            // already removed or belongs to another client, nothing is delivered.
            if (value.contains("y2wMessageId")) {
                //成功
                String y2wMessageId = json.getStr("y2wMessageId");
                SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
                if (sendQueue != null) {
                    removeQueue(y2wMessageId);
                    if (messageReceiveListener != null) {
                        // Delivers the echo together with the session and message stored when it
                        // was sent.
                        messageReceiveListener.onMessage(value, sendQueue.getImSession(),sendQueue.getMessage(),"");
                    }
                }
            } else if (!IMStringUtil.isEmpty(returnCode) && Integer.parseInt(returnCode) == 10) {
                // Drops the leading flag character so that the '0' and '1' forms both match; for
                // example, "01i" plus a UUID becomes "1i" plus that UUID. The kick applies only
                // when the topic contains this text.
                String sendId = clientId.substring(1);
                if (sendId != null && topicName != null && topicName.contains(sendId)) {
                    //服务端踢除
                    disConnect();
                    if (connectionStatusChanged != null) {
                        connectionStatusChanged.onChanged(100, 10);
                    }
                }
            }
            else if (!IMStringUtil.isEmpty(returnCode) && Integer.parseInt(returnCode) == 11) {
                // connectedOnce lets the network receiver reconnect after later restores.
                connectedOnce = true;
                //连接成功啊
                if (oneConnectTask != null) {
                    try {
                        oneConnectTask.cancel();
                        oneConnectTask = null;
                    } catch (Exception e) {

                    }
                }
                // Stops the reconnect watcher, since the connection is now confirmed.
                if (connectMqttTask != null) {
                    try {
                        connectMqttTask.cancel();
                        connectMqttTask = null;
                    } catch (Exception e) {

                    }
                }

                connectionStatusChanged.onChanged(1, 0);
                LogFileUtil.writeTxtFile("连接成功了","20180101log.txt");
                isConnecting = false;

                ismqttConnected = true;
                reconnectingTimes = 0;
                issuccessed = true;
            } else {
                //接收别人的消息的处理
                if (messageReceiveListener != null) {
                    messageReceiveListener.onMessage(value, new IMSession(),"","");
                }
            }
            // Acknowledges the frame to the library after it has been handled, on every branch
            // that completes without an exception.
            ack.run();
        }

        @Override
        public void onFailure(Throwable value) {
            LogUtil.getInstance().log(TAG, "onFailure", value);
        }
    };

    /**
     * On first use, builds the id as flag + "1" + kickGroup + a random UUID; for example, flag '0'
     * and kickGroup "i" give "01i" followed by the UUID. Later calls keep everything after the
     * first character and only swap the flag: '1' if a connection has been confirmed since
     * connect, otherwise '0'. A changed kickGroup has no effect until disConnect empties the id.
     */
    private String getClientId() {
        String pre = "";
        if (IMStringUtil.isEmpty(clientId)) {
            pre = "0";
            if (IMStringUtil.isEmpty(kickGroup)) {
                kickGroup = "i";
            }
            clientId = pre + "1" + kickGroup + UUID.randomUUID().toString();
        } else {
            clientId = clientId.substring(1);
            if (issuccessed) {
                pre = "1";
            } else {
                pre = "0";
            }
            clientId = pre + clientId;
        }
        return clientId;

    }

    private void mQttConnect(final String appKey, final String token, final String uid,
                             final IMClient.onConnectionStatusChanged connectionStatusChanged, final IMClient.OnMessageReceiveListener messageReceiveListener) {
        try {
            if (isConnecting) {
                return;
            }
            // Lets TracerEntity inspect only the first frame received after this attempt.
            waitingConnAck = true; //标识连接状态
            isConnecting = true;
            // The tracer is installed once per client; disConnect nulls mqtt, so the next connect
            // creates a new client and tracer.
            if (mqtt == null) {
                mqtt = new MQTT();
                TracerEntity tracerEntity = new TracerEntity();
                mqtt.setTracer(tracerEntity);
            }
            mqtt.setHost(MQTT_HOST_PORT);
            mqtt.setUserName(uid);
            mqtt.setPassword(token);
            mqtt.setCleanSession(true);
            mqtt.setClientId(getClientId());
            // Keep-alive of 300 seconds; the library pings within that interval to hold the
            // session.
            mqtt.setKeepAlive((short) 300);
            // Each attempt gets a new connection object, and the listener is attached to it before
            // connect.
            connection = mqtt.callbackConnection();
            //接收消息的回调（包括自己发送的返回值信息）
            connection.listener(connectListener);

            // Status 0 announces that an attempt is in progress.
            connectionStatusChanged.onChanged(0, 0);
            LogFileUtil.writeTxtFile("开始连接1","20180101log.txt");
            connection.connect(connectCallBack);
            // Restarts the 30-tick count that connectMqttTask uses as its watchdog.
            connectWaitSeconds = 0;

            // Only one timeout exists at a time; a pending one from an earlier attempt keeps its
            // original deadline.
            if (oneConnectTask == null) {
                // 30 秒内未连接成功则断开并重连
                oneConnectTask = new TimerTask() {
                    @Override
                    public void run() {
                        //进行重连吧
                        ismqttConnected = false;
                        isConnecting = false;
                        if (connection != null) {
                            connection.disconnect(disConnectCallBack);
                        }
                        if (!allowReconnect && !IMStringUtil.isEmpty(clientId)) {
                            delayedReconnect(false);
                        }
                        if (oneConnectTask != null) {
                            try {
                                oneConnectTask.cancel();
                                oneConnectTask = null;
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                // Runs on sendQueueTimer, which connect creates through sendQueueTimerOpen and
                // delayedReconnect creates when it is missing.
                sendQueueTimer.schedule(oneConnectTask, 1000 * 30);
            }
            // Clears the pending flag so that a running connectMqttTask switches to its 30-tick
            // watchdog branch.
            delayedReconnectPending = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // MQTT监听并且接受消息
    class TracerEntity extends Tracer {
        @Override
        public void debug(final String message, final Object... args) {
            super.debug(message, args);
        }

        @Override
        public void onReceive(MQTTFrame frame) {
            super.onReceive(frame);
            if (waitingConnAck && frame != null && frame.buffers[0] != null) {
                // Cleared before parsing, so later frames are never inspected even if parsing
                // fails; parse errors are swallowed.
                waitingConnAck = false;
                try {
                    //返回的状态码
                    String receivemsg = frame.buffers[0].toString();
                    int receivecode = Integer.parseInt(receivemsg.substring(4).trim());

                    switch (receivecode) {
                        // Codes 2 through 6 fall through to one handler: it stops the timeout,
                        // reports status 100 with the code as reason, and schedules no reconnect.
                        case 2:
                            //您的号码被加入黑名单   -----	客户端断开长连接，不做任何重连动作！
                        case 3:
                            //登录失败\r\n      -----	客户端断开长连接，不做任何重连动作！
                        case 4:
                            //该用户应用密匙解析错误  -----	客户端断开长连接，不做任何重连动作！
                        case 5:
                            //验证的token错误       ---	客户端断开长连接，弹出帐号被冻结的提示
                        case 6:
                            //还没有设置密码  -----	客户端断开长连接，跳入设置密码界面：
                            if (oneConnectTask != null) {
                                try {
                                    oneConnectTask.cancel();
                                    oneConnectTask = null;
                                } catch (Exception e) {

                                }
                            }
                            ismqttConnected = false;
                            isConnecting = false;
                            reconnectingTimes = 1;
                            connectionStatusChanged.onChanged(100, receivecode);
                            break;
                        // Code 7 resets state like the codes above but then schedules a delayed
                        // reconnect, unless the network is down or clientId is empty.
                        case 7:
                            //服务端错误     -----	客户端断开长连接+重连机制
                            if (oneConnectTask != null) {
                                try {
                                    oneConnectTask.cancel();
                                    oneConnectTask = null;
                                } catch (Exception e) {

                                }
                            }
                            ismqttConnected = false;
                            isConnecting = false;
                            reconnectingTimes = 1;
                            LogFileUtil.writeTxtFile("服务端错误重连"+allowReconnect,"20180101log.txt");
                            if (!allowReconnect && !IMStringUtil.isEmpty(clientId)) {
                                delayedReconnect(false);
                            }
                            break;
                        // Any other code changes nothing here; the login is confirmed later
                        // through returnCode 11.
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onSend(MQTTFrame frame) {
            super.onSend(frame);
        }
    }

    private void registerNetWorkReceiver() {
        // The null check prevents a second registration; unregisterNetWorkReceiver resets the
        // field so the next connect registers again.
        if (mConnectivityChanged == null) {
            mConnectivityChanged = new NetWorkBroadCastReceiver();
            if (context != null) {
                context.registerReceiver(mConnectivityChanged,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    private void unregisterNetWorkReceiver() {
        if (context != null && mConnectivityChanged != null) {
            context.unregisterReceiver(mConnectivityChanged);
        }
        mConnectivityChanged = null;
    }

    /**
     * Sets up a connection from scratch. It stores credentials and callbacks, then starts the
     * receiver, the timer and a new worker, and validates input before connecting. An empty token
     * reports 100/5, an empty uid 100/4, and no network 3/0. Otherwise the host comes from
     * IMConfig.Mqtt_Host_Url or is fetched once and cached there.
     */
    public synchronized void connect(String kickGroup, final String appKey, final String token, final String uid,
                        final IMClient.onConnectionStatusChanged connectionStatusChanged, final IMClient.OnMessageReceiveListener messageReceiveListener) {
        LogFileUtil.writeTxtFile("准备连接1","20180101log.txt");
        this.kickGroup = kickGroup;
        this.appKey = appKey;
        this.token = token;
        this.uid = uid;
        // A new login starts unconfirmed, so getClientId uses the '0' flag until returnCode 11
        // arrives.
        issuccessed = false;
        this.connectionStatusChanged = connectionStatusChanged;
        this.messageReceiveListener = messageReceiveListener;

        registerNetWorkReceiver();
        sendQueueTimerOpen();
        // Interrupting the old worker ends its loop, both when it is blocked on the latch and when
        // it checks isInterrupted.
        if (sendMessageManage != null && sendMessageManage.isAlive()) {
            sendMessageManage.interrupt();
            sendMessageManage = null;
        }
        sendMessageManage = new SendMessageManage();
        sendMessageManage.start();
        LogFileUtil.writeTxtFile("准备连接2","20180101log.txt");
        if (IMStringUtil.isEmpty(token)) {
            //标识为刷新token
            connectionStatusChanged.onChanged(100, 5);
        } else if (IMStringUtil.isEmpty(uid)) {
            connectionStatusChanged.onChanged(100, 4);
        }else if(!isNetWorkAble()){
            connectionStatusChanged.onChanged(3, 0);
        }
        else {
            LogFileUtil.writeTxtFile("开始获取url","20180101log.txt");
            if(IMStringUtil.isEmpty(IMConfig.Mqtt_Host_Url)) {
                IMHttpUtil.getImUrl("", new ImUrlResult() {
                    @Override
                    public void OnSuccess(String result) {
                        Json json = new Json(result);
                        String url = json.getStr("url");
                        MQTT_HOST_PORT = "tcp://" + url + ":1883";
                        IMConfig.Mqtt_Host_Url = MQTT_HOST_PORT;
                        LogFileUtil.writeTxtFile("准备连接3","20180101log.txt");
                        mQttConnect(appKey, token, uid, connectionStatusChanged, messageReceiveListener);
                    }

                    @Override
                    public void OnError(String error) {
                        // Reports 100/101 only if no cached host has appeared in the meantime.
                        if (IMStringUtil.isEmpty(IMConfig.Mqtt_Host_Url)) {
                            connectionStatusChanged.onChanged(100, 101);
                            LogFileUtil.writeTxtFile("获取url失败","20180101log.txt");
                        }
                    }
                });
            }else {
                MQTT_HOST_PORT = IMConfig.Mqtt_Host_Url;
                LogFileUtil.writeTxtFile("准备连接33","20180101log.txt");
                mQttConnect(appKey, token, uid, connectionStatusChanged, messageReceiveListener);
            }

        }

    }

    /**
     * Reconnects, replacing the token only when a non-empty one is given, and returns at once
     * while a confirmed connection exists. With no client or client id, it falls back to a full
     * connect. Otherwise it closes the current connection and calls mQttConnect again, which keeps
     * the client id apart from its flag.
     */
    public synchronized void reConnect(String Imtoken) {
        if (Imtoken != null && Imtoken.length() > 0) {
            token = Imtoken;
        }

        if (ismqttConnected) {
            return;
        }

        if (mqtt == null || IMStringUtil.isEmpty(clientId)) {
            //直接执行连接操作
            connect(kickGroup, appKey, token, uid, connectionStatusChanged, messageReceiveListener);
        } else {
            //实现重连机制
            isreconnect = true;
            if (connection != null) {
                connection.disconnect(disConnectCallBack);
                // The flags are cleared first because mQttConnect returns immediately while
                // isConnecting is true.
                ismqttConnected = false;
                isConnecting = false;
                LogFileUtil.writeTxtFile("重连开始","20180101log.txt");
                mQttConnect(appKey, token, uid, connectionStatusChanged, messageReceiveListener);
            } else {
                // With no connection object, state is torn down and rebuilt by connect; a new
                // client id is generated because disConnect empties the old one.
                disConnect();
                connect(kickGroup, appKey, token, uid, connectionStatusChanged, messageReceiveListener);
            }
        }
    }



    public void sendMessage(IMSession session, String message,IMClient.SendCallback callback) {
        publish(session,message,callback,CmdType.sendMessage.toString(),null);
    }
    /**
     * members is used only by the updateSession content builder.
     */
    public void updateSession(IMSession session, String message,IMClient.SendCallback callback,String members) {
        publish(session,message,callback,CmdType.updateSession.toString(),members);
    }

    /**
     * Constant names are stored as strings in SendQueue.type and compared by the worker to pick
     * the content builder.
     */
    enum CmdType {
        sendMessage, updateSession
    }
    /**
     * Rejects a null session with 23, an empty id with 24 and an empty mts with 25, each sent
     * through the callback if one is given. Otherwise it queues a SendQueue under a fresh random
     * y2wMessageId and wakes the worker. Nothing is sent on the calling thread.
     */
    private void publish(IMSession session, String message,IMClient.SendCallback callback,String type,String members) {
        if(session == null){
            if(callback != null){
                callback.onReturnCode(23,session,message);
            }
        }
        else if(IMStringUtil.isEmpty(session.getId())){
            if(callback != null){
                callback.onReturnCode(24,session,message);
            }
        }
        else if(IMStringUtil.isEmpty(session.getMts())){
            if(callback != null){
                callback.onReturnCode(25,session,message);
            }
        }
        else {
            String y2wMessageId = UUID.randomUUID().toString();

            SendQueue sendQueue = new SendQueue();
            sendQueue.setImSession(session);
            sendQueue.setMessage(message);
            sendQueue.setSendCallback(callback);
            sendQueue.setType(type);
            sendQueue.setMembers(members);
            sendQueue.setY2wMessageId(y2wMessageId);
            sendQueue.setCount(0);
            // The item is added before the countdown, so the worker finds it when it wakes.
            sendMessagequeue.add(sendQueue);
            // The latch is null before the worker's first idle wait; the item is still picked up,
            // because the worker checks the queue before waiting.
            if(countDownLatch != null){
                countDownLatch.countDown();
            }
        }
    }
    /**
     * Requeues a timed-out message under its existing y2wMessageId, so the server echo still
     * matches the entry in sendQueueHashMap.
     */
    private void republish(String y2wMessageId,IMSession session, String message,IMClient.SendCallback callback,String type,String members) {

            SendQueue sendQueue = new SendQueue();
            sendQueue.setImSession(session);
            sendQueue.setMessage(message);
            sendQueue.setSendCallback(callback);
            sendQueue.setType(type);
            sendQueue.setMembers(members);
            sendQueue.setY2wMessageId(y2wMessageId);
            sendQueue.setCount(0);
            sendMessagequeue.add(sendQueue);
        if(countDownLatch != null){
            countDownLatch.countDown();
        }
    }

    /**
     * Records a sent message as waiting for its echo, with a count of 0. An existing entry with
     * the same id is kept, so a resend does not reset its count and the timer keeps counting
     * toward removal.
     */
    private void addQueue(String y2wMessageId, IMSession imSession,String message,IMClient.SendCallback sendCallback,String type,String members){
        SendQueue sendQueue = new SendQueue();
        sendQueue.setImSession(imSession);
        sendQueue.setMessage(message);
        sendQueue.setSendCallback(sendCallback);
        sendQueue.setType(type);
        sendQueue.setMembers(members);
        sendQueue.setCount(0);
        if(!sendQueueHashMap.containsKey(y2wMessageId)){
            sendQueueHashMap.put(y2wMessageId,sendQueue);
        }
    }

    private void removeQueue(String y2wMessageId) {
        SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
        if (sendQueue != null) {
            sendQueueHashMap.remove(y2wMessageId);
        }
    }

    /**
     * Discards the client, empties clientId, unregisters the receiver and cancels the timer. The
     * worker thread is not stopped and keeps waiting for queue items.
     */
    public void disConnect() {
        LogFileUtil.writeTxtFile("主动断开连接","20180101log.txt");
        mqtt = null;
        isreconnect = false;
        clientId = "";
        ismqttConnected = false;
        isConnecting = false;
        unregisterNetWorkReceiver();
        sendQueueTimerClose();
        if (connection != null) {
            final CallbackConnection closing = connection;
            //连接只能在它自己的dispatch queue上操作
            closing.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    //关闭连接
                    closing.disconnect(disConnectCallBack);
                    //销毁连接
                    closing.kill(new Callback() {
                        @Override
                        public void onSuccess(Object value) {
                        }

                        @Override
                        public void onFailure(Throwable value) {
                        }
                    });
                }
            });
            connection = null;
        }
    }

    /**
     * Creates the daemon timer if needed and schedules sendListDeal immediately and then every
     * 1000 ms; a non-null sendQueueTask means this is already scheduled.
     */
    private void sendQueueTimerOpen(){
        try {
            if (sendQueueTimer == null) {
                sendQueueTimer = new Timer(true);
            }
            if (sendQueueTask == null) {
                sendQueueTask = new TimerTask() {
                    @Override
                    public void run() {
                        // 每间隔一定时间，处理队列上的发送状态
                        sendListDeal();
                    }
                };
                sendQueueTimer.schedule(sendQueueTask, 0, 1000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Outgoing FIFO filled by publish and republish and drained from index 0 by the worker; a
     * synchronized list because those run on different threads.
     */
    private List<SendQueue> sendMessagequeue = Collections.synchronizedList(new ArrayList<SendQueue>());
    /**
     * Set on returnCode 11 and not cleared by any method here.
     */
    private boolean connectedOnce = false;
    /**
     * Single consumer: it takes the head item, builds the content for its type, tracks it for an
     * echo and publishes it. When the queue is empty it blocks on a latch until publish or
     * republish signals.
     */
    private class SendMessageManage extends Thread{
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()){
                if(sendMessagequeue != null && sendMessagequeue.size() > 0 ){
                    try {
                        final SendQueue sendQueue = sendMessagequeue.remove(0);
                        if(sendQueue == null){
                            continue;
                        }
                        String content = null;

                        // An unknown type leaves content null, so the message is tracked but not
                        // published.
                        if(CmdType.sendMessage.toString().equals(sendQueue.getType())){
                            content = IMMessage.buildMessage(sendQueue.getY2wMessageId(), sendQueue.getImSession().getMts(), sendQueue.getMessage());
                        }else if(CmdType.updateSession.toString().equals(sendQueue.getType())){
                            content = IMMessage.buildUpdateSession(sendQueue.getY2wMessageId(), sendQueue.getImSession().getMts(),sendQueue.getImSession().isForce(), sendQueue.getMessage(),sendQueue.getMembers());
                        }

                        // Tracked before publishing, so a fast echo still finds the entry.
                        addQueue(sendQueue.getY2wMessageId(), sendQueue.getImSession(),sendQueue.getMessage(),sendQueue.getSendCallback(),sendQueue.getType(),sendQueue.getMembers());

                        if(connection != null && sendQueue.getImSession() != null && content!=null){
                            // The topic is "y2w/session/" plus the session id, sent at QoS
                            // AT_MOST_ONCE without retain. Delivery is confirmed only by the
                            // server echo, with timer-driven resends as the backup.
                            connection.publish("y2w/session/" + sendQueue.getImSession().getId(), content.getBytes(), QoS.AT_MOST_ONCE, false, new Callback() {
                                @Override
                                public void onSuccess(Object o) {
                                    if(sendQueue.getSendCallback() != null){
                                        // Code 20 means the library reported the publish as done,
                                        // not that the echo arrived.
                                        sendQueue.getSendCallback().onReturnCode(20,sendQueue.getImSession(),sendQueue.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    if(sendQueue.getSendCallback() != null){
                                        // Code 21 is reported, then the send failure triggers an
                                        // immediate reconnect when allowed.
                                        sendQueue.getSendCallback().onReturnCode(21,sendQueue.getImSession(),sendQueue.getMessage());
                                    }
                                    //立即进行重连
                                    LogFileUtil.writeTxtFile("消息发送失败重连"+allowReconnect,"20180101log.txt");
                                    if(!allowReconnect && !IMStringUtil.isEmpty(clientId)){
                                        if (oneConnectTask != null) {
                                            try {
                                                oneConnectTask.cancel();
                                                oneConnectTask = null;
                                            } catch (Exception e) {

                                            }
                                        }
                                        ismqttConnected = false;
                                        isConnecting = false;
                                        delayedReconnect(true);
                                    }
                                }
                            });
                        }
                    }catch (Exception e){

                    }
                }else {
                    // A new latch is created on each idle pass. If an item arrives between the
                    // size check and creating this latch, its countdown goes to the old latch, but
                    // the isEmpty check below then sees the item and skips the wait.
                    countDownLatch = new CountDownLatch(1);
                    try {
                        if(sendMessagequeue.isEmpty()){
                            countDownLatch.await();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while waiting ends the thread.
                        return;
                    }
                }
            }
        }
    }
    //发送关闭定时器
    private void sendQueueTimerClose() {
        try {
            if (sendQueueTimer != null) {
                // Timer.cancel discards every task scheduled on it. sendQueueTask and
                // connectMqttTask are nulled so that the next sendQueueTimerOpen or
                // delayedReconnect schedules them again.
                sendQueueTimer.cancel();
                sendQueueTimer = null;
                sendQueueTask = null;
                connectMqttTask = null;
            }
        } catch (Exception e) {

        }
    }
    /**
     * Each pending entry's count rises by one per one-second tick. With CMD_TIME_OUT_COUNT = N,
     * the message is requeued at counts N, 2N and 3N and dropped at 4N. For example, N = 10 gives
     * resends after about 10, 20 and 30 seconds and removal at 40. No callback is called on
     * removal.
     */
    private void sendListDeal() {
        try {
            if (sendQueueHashMap.size() > 0) {
                // Removing entries while iterating is permitted, because ConcurrentHashMap
                // iterators are weakly consistent.
                for (Map.Entry<String, SendQueue> entry : sendQueueHashMap.entrySet()) {
                    SendQueue sq = entry.getValue();
                    sq.setCount(sq.getCount() + 1);
                    if (sq.getCount() == IMConstants.CMD_TIME_OUT_COUNT
                        || sq.getCount() == 2 * IMConstants.CMD_TIME_OUT_COUNT
                            || sq.getCount() == 3 * IMConstants.CMD_TIME_OUT_COUNT) {
                        republish(entry.getKey(),sq.getImSession(),sq.getMessage(),sq.getSendCallback(),sq.getType(),sq.getMembers());
                    } else if (sq.getCount() >= 4 * IMConstants.CMD_TIME_OUT_COUNT) {
                        removeQueue(entry.getKey());
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * True between a connect attempt and the first received frame; TracerEntity checks and clears
     * it.
     */
    private boolean waitingConnAck = true;
    /**
     * Ticks counted by connectMqttTask while the network is down.
     */
    private int networkWaitSeconds = 0;
    /**
     * True while a delayed reconnect has been requested but not started; mQttConnect clears it.
     */
    boolean delayedReconnectPending = false;
    /**
     * Ticks since the last mQttConnect, counted by connectMqttTask once no reconnect is pending.
     */
    private int connectWaitSeconds = 0;
    /**
     * timely=true reconnects right away on the calling thread unless the network is down.
     * timely=false sets the pending flag and makes sure the once-per-second watcher exists; the
     * watcher then reconnects on the timer thread.
     */
    private void delayedReconnect(boolean timely){
        if(timely){
            LogFileUtil.writeTxtFile("立即重连"+allowReconnect,"20180101log.txt");
            if(!allowReconnect){
                delayedReconnectPending = false;
                reConnect(token);
            }
        }else {
            delayedReconnectPending = true;
            try {
                if (sendQueueTimer == null) {
                    sendQueueTimer = new Timer(true);
                }
                if (connectMqttTask == null) {
                    LogFileUtil.writeTxtFile("定时器重连"+allowReconnect,"20180101log.txt");
                    connectMqttTask = new TimerTask() {
                        @Override
                        public void run() {
                            LogFileUtil.writeTxtFile("执行定时器重连flagdelaterecon"+delayedReconnectPending+allowReconnect,"20180101log.txt");
                            if(delayedReconnectPending){
                                //指定token重连
                                if(allowReconnect){
                                    // While the network is down, it checks connectivity every
                                    // fifth tick, about every 5 s. On recovery it clears the flag
                                    // and re-enters the delayed path, which only sets the pending
                                    // flag again because this task already exists; the next tick
                                    // then reconnects.
                                    networkWaitSeconds++;
                                    if(networkWaitSeconds%5 == 0){
                                        if(isNetworkAvailable(context)){
                                            allowReconnect = false;
                                            delayedReconnect(false);
                                        }

                                    }
                                }else {
                                    // The network is up, so the flag is cleared and reConnect runs
                                    // on the timer thread.
                                    delayedReconnectPending = false;
                                    reConnect(token);
                                }
                            }else {
                                // With nothing pending, this task acts as a watchdog. A connect
                                // started at tick 0 that has not been confirmed forces reConnect
                                // at tick 30, 60 and so on. returnCode 11 cancels this task, and
                                // the flags are cleared first so reConnect does not return early.
                                connectWaitSeconds++;
                                if(connectWaitSeconds%30 == 0){
                                    ismqttConnected = false;
                                    isConnecting = false;
                                    reConnect(token);
                                    if(oneConnectTask != null){
                                        try {
                                            oneConnectTask.cancel();
                                            oneConnectTask = null;
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                        }
                    };
                    // The first run is immediate, then it repeats every 1000 ms on the shared
                    // timer.
                    sendQueueTimer.schedule(connectMqttTask, 0, 1000);
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Judgement network may have
     *
     * @return The network used
     */
    public boolean isNetWorkAble() {
        // Same CONNECTED scan as isNetworkAvailable, but it returns false instead of throwing when
        // context is null.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (networkInfo != null && networkInfo.length > 0) {
            // 判断当前网络是否已经连接
            for (int i = 0; i < networkInfo.length; i++) {
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callback for IMHttpUtil.getImUrl; connect reads the url field from the JSON text passed to
     * OnSuccess.
     */
    public interface ImUrlResult { //网络请求回调
        // 定义回调事件，把请求到的数据返回去
        void OnSuccess(String result);
        void OnError(String error);
    }

}
