/*
 * Runs a Sezzle checkout in a WebView with JavaScript and DOM storage enabled, loading the URL
 * from the "DATA" intent extra. A WaitDialog is shown before the load and hidden on each page
 * finish or error. When a finished page's URL contains the payment-status path,
 * handlePaymentResult decides the outcome. A "/success/" URL has its trailing invoice id parsed
 * and restarts the flow through LoadingActivity. Anything else, like a main-frame load error,
 * shows a toast and closes the screen.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.WaitDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SezzlePaymentActivity extends BaseActivity {
    WaitDialog _wait;

    // UI
    private WebView _browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sezzle_payment);

        // initialize
        init();
    }

    // Private methods
    private void init(){
        // The dialog is created first because every WebViewClient callback below hides it.
        _wait = new WaitDialog(this);

        AppUtils.loggingContext(getApplicationContext(), () -> {
            // show loading
                _wait.show();

            setTitle("Sezzle Payment");

            _browser = findViewById(R.id.vw_browser);
            WebSettings webSettings = _browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            _browser.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // hide loading
                        _wait.hide();
                    // The base WebViewClient handling cancels the load on a certificate error, and
                    // the screen is left open.
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // hide loading
                        _wait.hide();

                    super.onReceivedError(view, request, error);

                    // Only the page itself failing ends the payment, not one of its resources.
                    if (request.isForMainFrame())
                        handleError();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // hide loading
                        _wait.hide();

                    super.onPageFinished(view, url);

                    // check for status
                    final String checkUrl = "api/payment/sezzle/payment-status";

                    // Matching is case-insensitive: the URL is lowercased both for this check and
                    // before it is passed on.
                    if(url != null && url.toLowerCase().contains(checkUrl)) {
                        handlePaymentResult(url.toLowerCase());
                    }
                }
            });

            // load url
            String data = getIntent().getStringExtra("DATA");
            _browser.loadUrl(data);
        });
    }

    // handlePaymentResult
    final void handlePaymentResult(String data) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // success contains: /success/[InvoiceId]
            final String successTerm = "/success/";

            if(data.contains(successTerm)) {
                // The invoice id is the text after the last slash; for
                // ".../payment-status/success/4521" that is "4521", parsed to 4521.
                handleSuccess(Integer.parseInt(data.substring(data.lastIndexOf("/") + 1).trim()));
            } else {
                handleError();
            }
        });
    }

    // handleSuccess
    private void handleSuccess(int invoiceId) {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // go to back screen
            Intent intent = new Intent(this, LoadingActivity.class);
            // LoadingActivity receives LoginActivity's class name under "DATA", and this screen
            // finishes so it is removed from the back stack.
            intent.putExtra("DATA", LoginActivity.class.getName());

            startActivity(intent);

            finish();
        });
    }

    // handle error
    final void handleError() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // Every failure path ends here with a toast and finish; no result is set for a caller.
            Toast.makeText(getApplicationContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    // encodeUriComponent
    private String encodeUriComponent(String str){
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }

        return str;
    }
}
