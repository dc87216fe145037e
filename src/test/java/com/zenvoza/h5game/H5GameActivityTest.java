/*
 * Robolectric tests that fully launch H5GameActivity and then call its WebView clients, key
 * handling and package lookups directly. They check outcomes the user would see: the loaded URL,
 * the JsHelper bridge, WebView settings, the loading bar, dialogs, toasts, started intents and a
 * killed process. Posted and delayed work runs only when a test idles the main looper, so the
 * order of idle calls and assertions matters.
 */
package com.zenvoza.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jlzs.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {

    /**
     * Set by launch; every test except offlineLoadsFromCache calls launch before touching these.
     */
    private H5GameActivity mActivity;
    private WebView        mWebView;
    private ProgressBar    mProgressBar;

    /**
     * setup() drives the activity through create, start and resume, so the first page load has
     * already been issued before the views are looked up.
     */
    private void launch() {
        mActivity = Robolectric.buildActivity(H5GameActivity.class).setup().get();
        mWebView = mActivity.findViewById(R.id.wv_content);
        mProgressBar = mActivity.findViewById(R.id.pb_loading);
    }

    /**
     * A full back press needs both a down and an up event, and idling afterwards lets anything it
     * posts, such as the dialog, appear before the assertions.
     */
    private void pressBack() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsGameWithBridgeAndLoadingBar() {
        launch();
        assertEquals(H5GameActivity.mWebGameUrl, shadowOf(mWebView).getLastLoadedUrl());
        // The bridge must be registered under exactly the name sJsName.
        assertTrue(shadowOf(mWebView).getJavascriptInterface(H5GameActivity.sJsName) instanceof JsHelper);
        assertTrue(mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(mWebView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, mWebView.getSettings().getCacheMode());
        assertEquals(View.VISIBLE, mProgressBar.getVisibility());
    }

    /** 记下网页调试开关 */
    @Implements(WebView.class)
    public static class DebugShadowWebView extends ShadowWebView {
        /**
         * Stays null unless the activity calls the shadowed static method, so asserting FALSE also
         * proves that the call was made.
         */
        static Boolean sDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            sDebugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebugShadowWebView.class)
    public void webDebuggingOffInReleaseBuild() {
        launch();
        assertEquals(Boolean.FALSE, DebugShadowWebView.sDebugging);
    }

    @Test
    public void loadingBarFollowsProgressAndHidesAfterLoad() {
        launch();
        // The bar takes the WebView progress value directly, so 60 maps to 60.
        shadowOf(mWebView).getWebChromeClient().onProgressChanged(mWebView, 60);
        assertEquals(60, mProgressBar.getProgress());

        // The bar is still visible after 399 ms and gone at 400 ms, so hiding is posted with a 400
        // ms delay after the page finishes; changing that delay breaks both assertions.
        shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, H5GameActivity.mWebGameUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(View.VISIBLE, mProgressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, mProgressBar.getVisibility());
    }

    @Test
    public void loadErrorHidesLoadingBarAtOnce() {
        launch();
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // 非主框架的请求, 父类不再读取错误内容
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
        // The error itself is null. Only a plain idle follows, with no 400 ms wait, so after an
        // error the bar must be hidden without the delay.
        client.onReceivedError(mWebView, request, null);
        client.onPageFinished(mWebView, H5GameActivity.mWebGameUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mProgressBar.getVisibility());
    }

    @Test
    public void offlineLoadsFromCache() {
        // Clearing the active network makes isNetworkAvailable return false. This must happen
        // before launch, because the cache mode is read once the activity has started.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, mWebView.getSettings().getCacheMode());
    }

    @Test
    public void jsCallbackLoadsGivenUrl() {
        launch();
        // A javascript: URL passed to jsCallback must be handed unchanged to loadUrl.
        mActivity.jsCallback("javascript:onPay(1)");
        assertEquals("javascript:onPay(1)", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void fullAppCacheDoublesQuota() {
        launch();
        // A one-element array lets the lambda record the quota the activity grants.
        long[] quota = new long[1];
        // The current quota is 1024 and the estimate is 4096. The expected 2048 is the current
        // quota doubled, not based on the estimate.
        shadowOf(mWebView).getWebChromeClient().onReachedMaxAppCacheSize(1024, 4096, q -> quota[0] = q);
        assertEquals(2048, quota[0]);
    }

    @Test
    public void backGoesBackInHistoryWithoutDialog() {
        launch();
        // When the WebView has history, a single back press goes back exactly once and creates no
        // dialog.
        shadowOf(mWebView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backWithoutHistoryAsksToExit() {
        launch();
        pressBack();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("是否确认退出游戏？", shadowOf(dialog).getTitle().toString());

        // The negative button closes the dialog but leaves both the activity and the process
        // running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Each back press builds a new dialog, so the latest one is fetched again. Its positive
        // button kills the process, which ShadowProcess records.
        pressBack();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void linkRouting() {
        launch();
        WebViewClient client = shadowOf(mWebView).getWebViewClient();

        // http(s)留在WebView中加载
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://pay.example/order"));
        assertEquals("https://pay.example/order", shadowOf(mWebView).getLastLoadedUrl());

        // 未装微信: 提示, 不跳转
        String weixin = "weixin://wap/pay?prepayid=1";
        // The link is consumed (true) even though nothing opens.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, weixin));
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // 已装微信: 打开链接
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Only the installed package is registered, with no resolve info for the weixin intent, so
        // WeChat is detected by package name.
        shadowOf(mActivity.getPackageManager()).installPackage(wechat);
        assertTrue(client.shouldOverrideUrlLoading(mWebView, weixin));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(weixin), started.getData());

        // 无支付宝: 交还WebView
        String alipay = "alipays://platformapi/startapp?appId=1";
        // When Alipay is missing, the result is false, which leaves the URL to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(mWebView, alipay));
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // 有支付宝: 打开链接
        Intent alipayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alipay));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.eg.android.AlipayGphone";
        info.activityInfo.name = "Pay";
        // Here the app is found by resolving an ACTION_VIEW intent for this exact URI, not by its
        // package name.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(alipayIntent, info);
        assertTrue(client.shouldOverrideUrlLoading(mWebView, alipay));
        assertEquals(Uri.parse(alipay), shadowOf(mActivity).getNextStartedActivity().getData());
    }
}
