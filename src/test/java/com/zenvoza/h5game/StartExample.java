/*
 * Runs like a test but asserts nothing. It launches H5GameActivity as a launcher would and prints
 * the loaded URL, the registered bridge object and the loading bar state. It then simulates a
 * finished page load, advances the main looper 400 ms, and prints the bar state again so the
 * delayed hide can be seen.
 */
package com.zenvoza.h5game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.jlzs.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * 启动示例: 像桌面一样启动游戏界面, 打印界面状态 (mvn -q test -Dtest=StartExample)
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        H5GameActivity activity = Robolectric.buildActivity(H5GameActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv_content);
        ProgressBar progressBar = activity.findViewById(R.id.pb_loading);
        ShadowWebView shadow = shadowOf(webView);

        System.out.println("加载地址: " + shadow.getLastLoadedUrl());
        System.out.println("JS接口 " + H5GameActivity.sJsName + ": " + shadow.getJavascriptInterface(H5GameActivity.sJsName));
        System.out.println("加载条: " + state(progressBar));

        // WebView完成一次页面加载, 再过400ms
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        System.out.println("页面加载完毕后加载条: " + state(progressBar));
    }

    /**
     * Any visibility other than VISIBLE prints as hidden; the current progress value is appended.
     */
    private static String state(ProgressBar progressBar) {
        return (progressBar.getVisibility() == View.VISIBLE ? "显示" : "隐藏") + ", 进度 " + progressBar.getProgress();
    }
}
