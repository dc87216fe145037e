/*
 * Hosts an HTML5 game in a WebView. onCreate inflates the layout, creates a JsHelper that page
 * scripts can reach under sJsName, configures the WebView and loads the fixed entry URL. Page
 * loading drives the UI through mHandler: loadUrl posts a loading message, and when a page
 * finishes the WebViewClient posts either a failed message or a show message delayed by 400 ms,
 * with mIsError carrying errors from onReceivedError to onPageFinished. Each lifecycle callback,
 * back press, new intent and activity result is passed on to the JsHelper, and links with app
 * schemes are handed to other apps through intents.
 */
package com.zenvoza.h5game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jlzs.game.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * WebView界面
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class H5GameActivity extends Activity {
    private static final String  TAG               = "h5game";
    
    // Entry page, loaded once by initOther when the activity is created.
    public static final String   mWebGameUrl = "http://h5.game-portal.example/sdk/10846.html";
    
    // Set by onReceivedError and read in onPageFinished to pick the failed view; nothing in this
    // class resets it, so after one error every later finished load also takes the failed branch.
    private boolean              mIsError;
    // Set in onDestroy so that messages still queued in mHandler are dropped instead of touching
    // views of a destroyed activity.
    private boolean 			 mIsDestroying;
    private ProgressBar          mProgressBar;
    private WebView              mWebView;

    /* 更新界面-显示WebView */
    private static final int     MSG_UI_SHOW_WEBVIEW = 0;
    /* 更新界面-显示Loading */
    private static final int     MSG_UI_SHOW_LOADING = 1;
    /* 更新界面-显示加载失败页面 */
    private static final int     MSG_UI_SHOW_FAILED  = 2;

    // Created while the activity is built on the main thread, so messages are handled on the UI
    // thread; codes other than the three MSG_UI_ values are ignored.
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This check matters most for the MSG_UI_SHOW_WEBVIEW message posted 400 ms after
            // onPageFinished, which can arrive after onDestroy.
            if (mIsDestroying) {
                // 如果界面已经销毁
                return;
            }
            if (msg.what == MSG_UI_SHOW_LOADING) {
                // 显示loading界面
                showLoadingView();
            } else if (msg.what == MSG_UI_SHOW_WEBVIEW) {
                // 显示WebView, 底层已经加载完毕
                showWebView();
            } else if (msg.what == MSG_UI_SHOW_FAILED) {
                // 显示加载失败界面
                showLoadFailedView();
            }
        }
    };

    // Name under which mJsHelper is added to page JavaScript by setWebViewStatus.
    public static final String 	sJsName = "zenvoza";
    
    // Created in initOther before setWebViewStatus registers it; the lifecycle overrides call it
    // without null checks, so they rely on onCreate having run.
    private JsHelper mJsHelper;
    
    // 关于js回调 START
    
    public void jsCallback(String url) {
        // Unlike loadUrl below, this posts no loading message and passes any string straight to
        // the WebView; after onDestroy nulls mWebView it does nothing.
        if (null == mWebView) {
            return;
        }
        mWebView.loadUrl(url);
    }
    
    // 关于js回调 END
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain wv_content and pb_loading, which initView looks up.
        setContentView(R.layout.activity_game_web);
        
        initView();
        // Must run after initView, because setWebViewStatus and loadUrl both use mWebView.
        initOther();
    }
    
    private void initView() {
        mWebView = findViewById(R.id.wv_content);
        mProgressBar = findViewById(R.id.pb_loading);
    }

    private void initOther() {
        // The helper must exist before setWebViewStatus hands it to addJavascriptInterface.
        mJsHelper = new JsHelper(H5GameActivity.this);
        mJsHelper.onCreate(H5GameActivity.this);
        setWebViewStatus();
        
        loadUrl(mWebGameUrl);
    }
    
    @Override
    public void onBackPressed() {
        // super is not called, so the default back action does not run here; leaving the screen is
        // up to the JsHelper.
        mJsHelper.onBackPressed(H5GameActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mJsHelper.onDestroy(H5GameActivity.this);
        
        // Set before the WebView is torn down, so any handler message still pending is dropped.
        mIsDestroying = true;
        
        if (null != mWebView) {
            // Children are removed and loading is stopped before destroy; mWebView is then nulled
            // so jsCallback and loadUrl become no-ops.
            mWebView.removeAllViews();
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }
    
    /** 响应返回键, WebView可后退时后退 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key first steps back through WebView history; only with no history left does
        // the default handling run, which leads to onBackPressed and so to the JsHelper.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** 加载游戏内容 */
    private void loadUrl(String url) {
        // Null or empty URLs and a destroyed WebView are ignored; the loading message is queued
        // before the load starts so the progress bar shows while the page loads.
        if (!TextUtils.isEmpty(url)) {
            if (null != mWebView) {
                mHandler.sendEmptyMessage(MSG_UI_SHOW_LOADING);
                mWebView.loadUrl(url);
            }
        }
    }

    /** 显示WebView加载前页面 */
    protected void showLoadingView() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /** 显示WebView加载失败页面 */
    private void showLoadFailedView() {
        // Only hides the progress bar; no separate error layout is shown.
        mProgressBar.setVisibility(View.GONE);
    }

    /** 显示WebView页面 */
    private void showWebView() {
        mProgressBar.setVisibility(View.GONE);
        // Turns image loading back on for API levels below KitKat, where setWebViewStatus starts
        // it off, so images are fetched only once the page is shown.
        if (null != mWebView && !mWebView.getSettings().getLoadsImagesAutomatically()) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
        }
    }
    
    private void setWebViewStatus() {
        // Registered before any page loads, so scripts on the first page can already reach the
        // helper.
        mWebView.addJavascriptInterface(mJsHelper, sJsName);
        mWebView.setWebChromeClient(new GameWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setHorizontalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag: on for debuggable builds, off
            // for others.
            WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        // On API 10 and lower the vertical scrollbar is hidden as well; newer levels keep it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mWebView.setVerticalScrollBarEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // From Lollipop, WebView blocks third-party cookies by default, so they are allowed
            // explicitly for this WebView.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        WebSettings setting = mWebView.getSettings();

        setting.setJavaScriptEnabled(true);

        // 设置字符集编码
        setting.setDefaultTextEncodingName("utf-8");

        // 设置自适应屏幕
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);

        // 离线,缓存相关(添加对HTML5中离线缓存应用的支持)
        setting.setAppCachePath(getCacheDir().getAbsolutePath());
        // If anything in this block throws, the cache path set just above stays in place;
        // otherwise it is replaced by a private app directory named cache.
        try {
            setting.setAppCacheEnabled(true);
            String appCacheDir = getDir("cache", Context.MODE_PRIVATE).getAbsolutePath();
            setting.setAppCachePath(appCacheDir); // 设置缓存路径
        } catch (Exception e) {
            // 获取缓存路径失败
            e.printStackTrace();
        }
        try {
            // Same pattern for the database store, in a private directory named database; failures
            // are only logged and setup goes on.
            setting.setDatabaseEnabled(true);
            String databasePath = getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
            setting.setDatabasePath(databasePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before KitKat images start off and showWebView turns them on after the page has
        // finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setting.setLoadsImagesAutomatically(true);
        } else {
            setting.setLoadsImagesAutomatically(false);
        }

        setting.setDomStorageEnabled(true); // 启用DOM存储
        // The cache mode is chosen once, at setup: online, normal HTTP caching applies; offline,
        // any cached copy is used even if stale, with the network as fallback.
        if (NetWorkUtil.isNetworkAvailable(H5GameActivity.this)) {
            setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 离线状态下加载缓存数据
        }
    }

    /**
     * 简单的检测手机上是否安装了某个应用
     * */
    private boolean checkAppExistSimple(Context context, String packageName) {
        // Null or empty names give false; any lookup failure, including an unknown package, is
        // swallowed and gives false; true only when the returned package name matches.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                return packageName.equals(info.packageName);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /** 自定义WebViewClient, 用于接收加载完毕后回调信息 */
    class MyWebViewClient extends WebViewClient {
        /**
         * Returning true means the activity handled the URL itself; false lets the WebView load
         * it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading url is " + url);
            if (!TextUtils.isEmpty(url)) {
                // Any URL starting with http, https included, is reloaded through loadUrl so every
                // navigation posts the loading message and shows the progress bar again.
                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                    // 处理http、https请求
                    loadUrl(url);
                    return true;
                } else if (url.startsWith("weixin://")) {
                    // 检查微信是否安装, "com.tencent.mm"为微信包名
                    if (checkAppExistSimple(H5GameActivity.this, "com.tencent.mm")) {
                        // This app scheme opens in the installed app, or a toast is shown if the
                        // package check fails; in both cases true keeps the WebView from loading
                        // it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        Toast.makeText(H5GameActivity.this, "微信未安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (url.startsWith("alipays://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // This scheme opens only when some activity resolves the intent; otherwise
                    // control falls through to return false and the WebView tries the URL itself.
                    if (isIntentAvailable(H5GameActivity.this, intent)) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Records the failure for onPageFinished, which runs after it for the same load.
            mIsError = true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(TAG, "Loaded Url is " + view.getUrl());
            // An error or an empty URL hides the progress bar at once; success waits 400 ms, then
            // hides it and turns images on.
            if (mIsError || TextUtils.isEmpty(url)) {
                mHandler.sendEmptyMessage(MSG_UI_SHOW_FAILED);
            } else {
                // 延迟400ms显示页面
                mHandler.sendEmptyMessageDelayed(MSG_UI_SHOW_WEBVIEW, 400);
            }
        }
    }

    /**
     * 自定义WebChromeClient
     */
    class GameWebChromeClient extends WebChromeClient {
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Grants twice the space requested; for example a request for 5 MB raises the quota to
            // 10 MB.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d(TAG, "newProgress:" + newProgress);
            
            // newProgress runs from 0 to 100 and is copied to the bar, which is visible only
            // between the loading message and the show or failed message.
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d(TAG, "Title:" + title);
        }
        
    }

    private boolean isIntentAvailable(Context context, Intent intent) {
        // Starts true, but any exception during the query sets it false; otherwise it is true only
        // when at least one activity resolves the intent.
        boolean available = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            available = resolveInfos.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            available = false;
        }
        return available;
    }
    
    // Each lifecycle override below calls super first and then passes the same event, with this
    // activity, to mJsHelper.
    @Override 
    protected void onStart() { 
        super.onStart();
        
        mJsHelper.onStart(H5GameActivity.this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        mJsHelper.onResume(H5GameActivity.this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        mJsHelper.onRestart(H5GameActivity.this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mJsHelper.onPause(H5GameActivity.this);
    }
    
    @Override 
    protected void onStop() { 
        super.onStop();
        
        mJsHelper.onStop(H5GameActivity.this);
    } 
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        mJsHelper.onNewIntent(H5GameActivity.this, intent);
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        super.onActivityResult(requestCode, resultCode, intent);
        
        mJsHelper.onActivityResult(H5GameActivity.this, requestCode, resultCode, intent);
    }  
      
    // Builds a two-button confirm dialog on the given activity; confirming finishes activities
    // through finishAllActivitys and then kills this process, while cancelling only dismisses the
    // dialog.
    void showExitDialog(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("是否确认退出游戏？");
        
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishAllActivitys();
                // Activities are asked to finish before the process is killed.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    // Walks the framework's ActivityThread through reflection: it takes the current thread object
    // and its mActivities map, then reads the paused, stopped and activity fields of each record.
    private void finishAllActivitys(){
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method activityThreadObjectMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThreadObject = activityThreadObjectMethod.invoke(activityThreadClass);
            Field activitiesFields = activityThreadClass.getDeclaredField("mActivities");
            activitiesFields.setAccessible(true);
            Map<?,?> activities = null;
            if(activitiesFields != null)
                activities = (Map<?,?>)activitiesFields.get(activityThreadObject);
            
            for(Map.Entry<?,?> entry : activities.entrySet()){
                Object activityRecord = entry.getValue();
                Class<?> activityRecordClass = null;
                // 不同系统版本中记录类的名称不同
                for(Class<?> clz:activityThreadClass.getDeclaredClasses()){
                    if(clz.getSimpleName().equals("ActivityRecord")){
                        activityRecordClass = clz;
                        break;
                    }else if(clz.getSimpleName().equals("ActivityClientRecord")){
                        activityRecordClass = clz;
                        break;
                    }
                }

                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = pausedField.getBoolean(activityRecord);
                
                Field stoppedField = activityRecordClass.getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                boolean stopped = stoppedField.getBoolean(activityRecord);
                // Only records marked paused or stopped are finished; a resumed activity is
                // skipped here.
                if(paused || stopped){
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);         
                    Activity activity = (Activity) activityField.get(activityRecord);
                    activity.finish();
                }
            }
        } catch (Exception exception) {
            // Any reflection failure stops the walk where it is and is only logged; the dialog's
            // caller still kills the process.
            exception.printStackTrace();
        }
    }
}
