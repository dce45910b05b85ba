/*
 * Appends a line to a named file in external storage, opening and closing the file on each call.
 * synchronized serializes writers, and failures are only logged.
 */
package com.galtavio.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class LogFileUtil {

    //把一行追加到存储卡上的日志文件
    public static synchronized void writeTxtFile(String text, String fileName) {
        try {
            FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), fileName), true);
            writer.write(text + "\n");
            writer.close();
        } catch (Exception e) {
            LogUtil.getInstance().log("LogFileUtil", "writeTxtFile", e);
        }
    }
}
