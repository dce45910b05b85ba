package com.galtavio.push;

public class IMConfig {
    //MQTT服务器地址 tcp://host:1883, 为空时向地址服务请求
    public static String Mqtt_Host_Url = "";
    //地址服务的地址, 返回 {"url": host}
    public static String Im_Url_Address = "";
}
