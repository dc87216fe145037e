/*
 * Acts as the JavaScript interface object that is registered on the WebView, and also receives the
 * activity's lifecycle callbacks. Every hook here is empty except the back press, which casts the
 * activity to H5GameActivity and shows its exit dialog.
 */
package com.zenvoza.h5game;

import android.app.Activity;
import android.content.Intent;

/**
 * JS交互对象, 注册到WebView并接收界面的生命周期
 */
public class JsHelper {

    /**
     * The activity argument is not stored, so later hooks rely only on the activity passed to each
     * call.
     */
    public JsHelper(Activity activity) {
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    }

    /** 返回键: 弹出退出确认框 */
    public void onBackPressed(Activity activity) {
        ((H5GameActivity) activity).showExitDialog(activity);
    }
}
