/*
 * Builds the JSON text for the sendMessage and updateSession commands; both start from one base
 * object holding cmd, y2wMessageId, mts and message, and updateSession then adds force and
 * members.
 */
package com.galtavio.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布到 y2w/session/<session id> 的命令
 */
public class IMMessage {

    public static String buildMessage(String y2wMessageId, String mts, String message) {
        try {
            return command("sendMessage", y2wMessageId, mts, message).toString();
        } catch (JSONException e) {
            // A JSONException gives null instead of text, so callers must check for null rather
            // than catch.
            return null;
        }
    }

    //members: 会话成员的uid, 用逗号分隔
    public static String buildUpdateSession(String y2wMessageId, String mts, boolean force, String message, String members) {
        try {
            return command("updateSession", y2wMessageId, mts, message).put("force", force).put("members", members).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject command(String cmd, String y2wMessageId, String mts, String message) throws JSONException {
        return new JSONObject().put("cmd", cmd).put("y2wMessageId", y2wMessageId).put("mts", mts).put("message", message);
    }
}
