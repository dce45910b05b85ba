/*
 * Mutable record for one queued command. It carries what is needed to rebuild the command and
 * report its result, plus an int counter, through plain getters and setters with no logic of their
 * own. Any rules on these fields therefore belong to the code that fills and reads the record.
 */
package com.galtavio.push;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

//发送队列中的一条命令
public class SendQueue {
    /**
     * Null until set; the setter keeps a reference to the caller's object rather than a copy.
     */
    private IMSession imSession;
    private String message;
    private IMClient.SendCallback sendCallback;
    private String type;
    private String members;
    private String y2wMessageId;
    /**
     * Starts at 0 as an int field; only setCount changes it, and nothing here bounds it.
     */
    private int count;

    public IMSession getImSession() {
        return imSession;
    }

    public void setImSession(IMSession imSession) {
        this.imSession = imSession;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public IMClient.SendCallback getSendCallback() {
        return sendCallback;
    }

    public void setSendCallback(IMClient.SendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getY2wMessageId() {
        return y2wMessageId;
    }

    public void setY2wMessageId(String y2wMessageId) {
        this.y2wMessageId = y2wMessageId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
