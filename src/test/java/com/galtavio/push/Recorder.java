/*
 * A test listener that turns each status change, send result and received message into one text
 * line on a blocking queue. Tests on their own thread can then wait for an event or rule it out,
 * whatever thread the connection uses to call back.
 */
package com.galtavio.push;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

//记下一个用户收到的状态, 发送结果和消息, 一行一个
class Recorder implements IMClient.onConnectionStatusChanged, IMClient.OnMessageReceiveListener, IMClient.SendCallback {
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Override
    public void onChanged(int status, int code) {
        events.add("status " + status + "," + code);
    }

    @Override
    public void onMessage(String value, IMSession session, String message, String extra) {
        events.add("message " + session.getId() + "|" + message + "|" + value);
    }

    @Override
    public void onReturnCode(int code, IMSession session, String message) {
        events.add("sent " + code + "|" + message);
    }

    //等到一行以 expected 开头, 跳过之前的行
    String await(String expected) throws InterruptedException {
        // One 20-second deadline covers the whole wait, so each poll gets only the time left; once
        // the deadline passes, poll returns null and the loop ends.
        long end = System.currentTimeMillis() + 20000;
        for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Lines before the match are taken off the queue and lost, so a later await sees only
            // what followed.
            if (event.startsWith(expected)) {
                return event;
            }
        }
        throw new AssertionError("no " + expected);
    }

    //millis 之内没有和 regex 相符的行
    void assertNone(String regex, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Every line arriving within the window is consumed, even when it does not match; matches
        // needs the regex to cover the whole line.
        for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.matches(regex)) {
                throw new AssertionError("unexpected " + event);
            }
        }
    }
}
