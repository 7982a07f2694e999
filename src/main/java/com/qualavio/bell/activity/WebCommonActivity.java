/*
 * Shows one of four bundled HTML pages in a WebView, choosing the page and the header title from
 * the "type" intent extra. A missing, blank or unrecognised type closes the screen before anything
 * is loaded.
 */
package com.qualavio.bell.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_web_common)
public class WebCommonActivity extends BaseActivity {

    @ViewInject(R.id.wv_content)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);

        String type = getIntent().getStringExtra("type");
        if (StringUtils.isTrimEmpty(type)) {
            finish();
            return;
        }

        String title = "";
        String url = "";
        // The extra is trimmed before comparison, so " guide " selects the guide; matching is
        // case-sensitive, and callers must pass each key exactly as spelled here.
        if (type.trim().equals("guide")) {
            title = "使用指南";
            url = "file:///android_asset/www/operating_guide.html";
        } else if (type.trim().equals("privacyPolicy")) {
            title = "隐私政策";
            url = "file:///android_asset/www/privacy-policy-v2.2.htm";
        } else if (type.trim().equals("platformAgreement")) {
            title = "平台服务协议";
            url = "file:///android_asset/www/platform-service-agreement-v2.0.htm";
        } else if (type.trim().equals("accessontrolAgreement")) {
            title = "门禁服务协议";
            url = "file:///android_asset/www/access-control-service-agreement-v2.1.htm";
        } else {
            finish();
            return;
        }

        setHeaderTitle(title);
        loadUrl(url);
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
