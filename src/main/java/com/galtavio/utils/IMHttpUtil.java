/*
 * Asks the address service for the IM server address on a new thread and hands the raw response
 * body, or an error text, to the ImUrlResult callback. getImUrl returns at once, and the result
 * arrives later on that worker thread.
 */
package com.galtavio.utils;

import com.galtavio.push.IMConfig;
import com.galtavio.push.YunConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class IMHttpUtil {
    private static String TAG = IMHttpUtil.class.getSimpleName();

    /**
     * 向地址服务请求IM服务器的地址, 在子线程中进行
     *
     * @param url 地址服务的地址, 为空时用 IMConfig.Im_Url_Address
     */
    public static void getImUrl(final String url, final YunConnection.ImUrlResult imUrlResult) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // A null or empty url falls back to IMConfig.Im_Url_Address, which is read
                    // when the thread runs, not when getImUrl is called.
                    connection = (HttpURLConnection) new URL(IMStringUtil.isEmpty(url) ? IMConfig.Im_Url_Address : url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Any status other than 200 reports an error text such as "http 404".
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        imUrlResult.OnError("http " + connection.getResponseCode());
                        return;
                    }
                    // The \A delimiter makes next() return the whole body as one token, passed on
                    // unparsed; an empty body makes next() throw, which the catch below reports.
                    imUrlResult.OnSuccess(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                } catch (Exception e) {
                    LogUtil.getInstance().log(TAG, "getImUrl", e);
                    imUrlResult.OnError(e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }
}
