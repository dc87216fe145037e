/*
 * Reports whether the device has an active network that is connected, using the system
 * ConnectivityManager.
 */
package com.zenvoza.h5game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetWorkUtil {

    /** 当前网络是否已连接 */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as offline.
        return null != info && info.isConnected();
    }
}
