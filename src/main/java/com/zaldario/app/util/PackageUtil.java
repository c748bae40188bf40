package com.zaldario.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaldario.app.custom.ZaldarioApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 用于处理测试环境和线上环境的切换
 * 
 */
public class PackageUtil {
    /**
     * 定义开发环境
     */
    public static final int ENV = 0;

    /**
     * 是否为聊天服务器的开发环境
     */
    public static boolean CHAT_DEV = true;

    /**
     * 日志的级别 true:DEBUG false:INFO
     */
    public static boolean DEBUG = true;

    /**
     * 当前环境的服务器地址
     */
    public static String MAIN_HOST = "";

    /**
     * 当前环境的服务器端口
     */
    public static int MAIN_PORT = 0;

    /**
     * 当前环境的图片上传服务器地址
     */
    public static String PIC_HOST = "";

    /**
     * 当前环境的图片上传服务器
     */
    public static int PIC_PORT = 0;

    /**
     * 当前环境的平台提供的APPKEY
     */
    public static String APP_KEY = "";

    static {
        // ENV is 0 here, so the production case runs, with logging off; cases 1 and 2 point at
        // test and local servers with logging on, and case 3 uses production servers with logging
        // on.
        switch (ENV) {
            case 0:
                // 线上环境
                DEBUG = false;
                CHAT_DEV = false;
                MAIN_HOST = "data.app.example";
                MAIN_PORT = 9124;
                PIC_HOST = "data.app.example";
                PIC_PORT = 9124;
                APP_KEY = "PROD_APP_KEY";
                break;
            case 1:
                // 测试服务器
                DEBUG = true;
                CHAT_DEV = true;
                MAIN_HOST = "203.0.113.10";
                MAIN_PORT = 9124;
                PIC_HOST = "203.0.113.10";
                PIC_PORT = 9124;
                APP_KEY = "DEV_APP_KEY";
                break;
            case 2:
                // 本地服务器
        		DEBUG = true;
                CHAT_DEV = true;
                MAIN_HOST = "192.168.1.2";
                MAIN_PORT = 9124;
                PIC_HOST = "192.168.1.2";
                PIC_PORT = 9124;
                APP_KEY = "DEV_APP_KEY";
                break;
            case 3:
                // 线上环境，打开日志，用于测试线上的环境
                DEBUG = true;
                CHAT_DEV = false;
                MAIN_HOST = "data.app.example";
                MAIN_PORT = 9124;
                PIC_HOST = "data.app.example";
                PIC_PORT = 9124;
                APP_KEY = "PROD_APP_KEY";
                break;
            default:
                break;
        }
    }

    // 验证IP格式的正则表达式
    public static boolean isIp(String ip) {
        return ip
                .matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    // 根据HOST得到IP
    public static String getIpByHost(String host) {
        // Input already shaped like an IP is returned unchanged, with no lookup and no cache
        // write.
        if (!isIp(host)) {
            SharedPreferences sharedPreferences = ZaldarioApplication.getGlobalContext().getSharedPreferences("host",
                    Context.MODE_PRIVATE);
            try {
                // On success, the answer is saved under the host name as key, so a later failed
                // lookup can reuse the last good address.
                InetAddress addr = InetAddress.getByName(host);
                String ip = addr.getHostAddress();
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(host, ip);
                    // commit writes synchronously, so the saved address is on disk before this
                    // method returns.
                    editor.commit();
                }
                host = ip;
            } catch (UnknownHostException e) {
                Log.e("PackageUtil", "Can not parse host " + host);
                if (sharedPreferences != null) {
                    // host still holds the original name here, since it is reassigned only after a
                    // successful lookup; fallback order is the stored address, then the fixed
                    // address for the production host, then the name itself.
                    String ip = sharedPreferences.getString(host, "");
                    if (!ip.isEmpty()) {
                        host = ip;
                        return host;
                    }
                }
                if (host.equalsIgnoreCase("data.app.example")) {
                    host = "203.0.113.20";
                } else {
                    Log.e("PackageUtil", "Can not get host ip for " + host
                            + " !!!");
                }
            }
        }
        // Returns an IP string when resolution or a fallback worked; otherwise it returns the
        // original host name.
        return host;
    }
}
