/*
 * Wraps org.json so that text which is not JSON becomes an empty object, and getStr then returns
 * an empty string for any key.
 */
package com.galtavio.utils;

import org.json.JSONObject;

public class Json {
    private JSONObject jsonObject;

    public Json(String json) {
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            //不是json的内容当作空对象
            jsonObject = new JSONObject();
        }
    }

    public String getStr(String key) {
        return jsonObject.optString(key);
    }
}
