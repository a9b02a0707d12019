/*
 * Shows one web page in a WebView, chosen by the integer "where" extra on the launching intent.
 * Values 1 and 5 load remote pages and show a no-network message instead when offline, while 2, 6
 * and 7 load bundled asset pages. Links stay in the same WebView unless their scheme belongs to a
 * few external ones, which are handed to another app. The title tap and the back key both step
 * back through page history before closing. On restart the user is sent to StartActivity if a
 * stored permission flag is no longer set.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.utils.NetworkUtils;

public class MainActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;
    private String url;
    private Intent intent;
    private TextView noNetView;
    /**
     * Page selector read from the launching intent; 3 is used when the extra is absent.
     */
    private  int where;

    private RelativeLayout rootLayout;
    private View notchView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        intent = getIntent();
        where = intent.getIntExtra("where",3);
        rootLayout = findViewById(R.id.rl_main);
        notchView = findViewById(R.id.liuhai_main);
        noNetView = findViewById(R.id.tv_nonet);
        titleView = findViewById(R.id.tv_title_main);
        webView = findViewById(R.id.wv_main);
        if (where == 1) {
            url = "https://app.example/views/detailContent.html";
            // Connectivity is checked only for the remote pages, and only once here; the message
            // and the WebView are always shown as opposites, and the URL is still loaded below in
            // both cases.
            if (NetworkUtils.isNetworkConnected(this)) {
                noNetView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }else {
                noNetView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

        }else if (where == 2){
            url = "file:///android_asset/helped.html";
        }else if (where == 5){
            url = "https://forum.example/type-38-7190.html";
            if (NetworkUtils.isNetworkConnected(this)) {
                noNetView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }else {
                noNetView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }else if (where == 6){
            url = "file:///android_asset/detailContent.html";
        }else if (where == 7){
            url = "file:///android_asset/yinsi.html";
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  //不使用缓存，只从网络获取数据.



        // The title tap acts like the back key: it pops one history entry and closes the activity
        // only when there is nothing left to go back to.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }else {
                    activity.finish();
                }
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for a null URL leaves the load to the WebView's default
                // handling.
                if (url == null) return false;
                try {
                    // A WebView cannot open these schemes, so they go to whichever app handles the
                    // URI through ACTION_VIEW, and true tells the WebView the load is handled.
                    if (url.startsWith("weixin:") //微信
                            || url.startsWith("alipays:") //支付宝
                            || url.startsWith("mailto:") //邮件
                            || url.startsWith("tel:") //电话
                            || url.startsWith("dianping:")//大众点评
                    ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return true;
                }

                // Every other link is loaded by hand into this same WebView; returning true stops
                // the WebView from handling the request itself.
                view.loadUrl(url);
                return true;
            }
        };
        // Scripts are on and pages lay out at their own viewport width, scaled to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setTextZoom(100); //字体正常
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);

        // Shows the top spacer only when the system property ro.miui.notch is 1; the listener is
        // never removed, so the property is read again on every layout pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int notch = SystemProperties.getInt("ro.miui.notch",0);
                if (notch == 1){
                    notchView.setVisibility(View.VISIBLE);
                }else {
                    notchView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void initData() {

    }


    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        }else {
            activity.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Coming back after being stopped re-checks the stored permission flag; if it is cleared,
     * StartActivity opens and this screen finishes, so back cannot return here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!(PerminssionSp.getMiIdPermission())) {
            openActivity(StartActivity.class);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
