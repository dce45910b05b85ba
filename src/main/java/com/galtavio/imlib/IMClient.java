/*
 * Declares the three callback interfaces a caller supplies to hear connection status changes,
 * incoming messages and the outcome of each send.
 */
package com.galtavio.imlib;

public class IMClient {

    //接收消息的回调（包括自己发送的返回值信息）
    public interface OnMessageReceiveListener {
        void onMessage(String value, IMSession session, String message, String extra);
    }

    //连接状态的回调
    public interface onConnectionStatusChanged {
        void onChanged(int status, int code);
    }

    //发送结果的回调
    public interface SendCallback {
        void onReturnCode(int code, IMSession session, String message);
    }
}
