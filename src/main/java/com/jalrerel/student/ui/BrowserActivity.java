/*
 * Shows a web page in a `WebView` with JavaScript enabled. The title comes from the "TEXT" extra,
 * falling back to "Browser" when it is blank. The URL comes from the "DATA" extra. A wait dialog
 * is shown before loading and hidden when the page finishes or an error or SSL error is reported.
 */
package com.jalrerel.student.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.WaitDialog;

public class BrowserActivity extends BaseActivity {
    private WebView _vw_browser;
    WaitDialog _wait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        init();
    }

    private void init() {
        // Created outside the logging wrapper so the `WebViewClient` callbacks always have a
        // dialog to hide.
        _wait = new WaitDialog(this);
        AppUtils.loggingContext(getApplicationContext(), () -> {
            _wait.show();

            String text = getIntent().getStringExtra("TEXT");
            setTitle(text == null || text.trim().length() == 0 ? "Browser" : text);

            _vw_browser = findViewById(R.id.vw_browser);
            _vw_browser.getSettings().setJavaScriptEnabled(true);
            _vw_browser.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    _wait.hide();
                    // The default `WebViewClient` handling cancels the load on an SSL error, so
                    // the page stops after the dialog is hidden.
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    _wait.hide();
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    _wait.hide();
                    super.onPageFinished(view, url);
                }
            });

            String url = getIntent().getStringExtra("DATA");
            // `onPageFinished` hides the dialog once this load completes.
            _vw_browser.loadUrl(url);
        });
    }
}
