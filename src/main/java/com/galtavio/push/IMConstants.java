/*
 * Holds one shared timing constant for resending unanswered commands.
 */
package com.galtavio.push;

public class IMConstants {
    //命令未收到返回时, 每隔多少秒(发送队列定时器的次数)重发一次
    public static final int CMD_TIME_OUT_COUNT = 5;
}
