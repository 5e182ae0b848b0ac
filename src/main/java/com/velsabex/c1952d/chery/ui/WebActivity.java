/*
 * Opens a web page in an embedded WebView under a title bar with a back button. Callers start it
 * through toWebActivity, which packs the title and address into intent extras that onCreate reads
 * back.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

/**
 * 网页界面（常见问题、服务协议）：标题栏显示标题，WebView打开地址
 */
public class WebActivity extends TemplateActivity {

    /**
     * Extra keys shared by toWebActivity and onCreate; both sides must use the same names.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    /**
     * 打开网页界面
     *
     * @param context 发起的界面
     * @param title   标题
     * @param url     网页地址
     */
    public static void toWebActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mTitleBar.setTitle(getIntent().getStringExtra(KEY_TITLE));
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

        // The WebView keeps its default settings, so JavaScript stays disabled.
        WebView webView = (WebView) findViewById(R.id.webv_web);
        // 页面内的链接仍在本界面打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }
}
