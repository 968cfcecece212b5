/*
 * Runs a Stripe checkout page in a WebView and reports the outcome to the activity that started
 * it. The page URL comes from the "DATA" extra, and a WaitDialog covers loading until any page
 * finishes or fails. When a finished page's URL contains the completion callback path,
 * handlePaymentResult looks for "STATUS=SUCCESS". It then finishes with a "STATUS" extra of
 * "SUCCESS" or "ERROR". onStart calls SubscribeView.hideIfExist with true, and onStop calls it
 * with false.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.components.SubscribeView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class StripePaymentActivity extends BaseActivity {
    WaitDialog _wait;

    // UI
    private WebView _browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_payment);

        // initialize
        init();
    }

    // Override methods
    @Override
    protected void onStart() {
        super.onStart();
        SubscribeView.hideIfExist(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubscribeView.hideIfExist(this, false);
    }

    // Private methods
    private void init(){
        // The dialog is created before the WebView client because every callback below hides it.
        _wait = new WaitDialog(this);

        AppUtils.loggingContext(getApplicationContext(), () -> {
            // show loading
            _wait.show();

            setTitle("Stripe Payment");

            _browser = findViewById(R.id.vw_browser);
            WebSettings webSettings = _browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            _browser.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // hide loading
                        _wait.hide();
                    // The base WebViewClient cancels the load on certificate errors; no result is
                    // set here, so the screen stays open.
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
                    final String checkUrl = "api/mobility-student/payment-v3/stripe-complete-callback";

                    if(url != null && url.toLowerCase().contains(checkUrl)) {
                        // The path check uses a lowercased copy, but the original URL is passed
                        // on, so the later "STATUS=SUCCESS" test is case-sensitive.
                        handlePaymentResult(url);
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
            // success extra contains: STATUS=SUCCESS
            final String successTerm = "STATUS=SUCCESS";

            // For example, ".../stripe-complete-callback?STATUS=SUCCESS" succeeds, while
            // "status=success" or any other value goes to handleError.
            if(data.contains(successTerm)) {
                handleSuccess();
            } else {
                handleError();
            }
        });
    }

    // handleSuccess
    private void handleSuccess() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // back result
            Intent result = new Intent();
            result.putExtra("STATUS", "SUCCESS");

            setResult(Activity.RESULT_OK, result);

            finish();
        });
    }

    // handle error
    final void handleError() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // back result
            Intent result = new Intent();
            result.putExtra("STATUS", "ERROR");

            // Both outcomes return RESULT_OK, so the caller must read the "STATUS" extra to tell
            // success from failure.
            setResult(Activity.RESULT_OK, result);

            finish();
        });
    }

    // encodeUriComponent
    private String encodeUriComponent(String str){
        try {
            // Any encoding failure is swallowed and the input is returned unchanged.
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception ex){
        }

        return str;
    }

    // splits the query part of the url into key/value pairs; malformed pairs are skipped
    public Map<String, String> getQueryStringParams(String url) {
        Map<String, String> params = new HashMap<>();

        // Everything after the first "?" is the query, and each pair splits at its first "=" only.
        // So "pay?a=1&b=x=y" yields a=1 and b mapped to the encoded "x%3Dy".
        if (url.contains("?")) {
            String query = url.substring(url.indexOf("?") + 1);

            if (query.length() > 0) {
                String[] pairs = query.split("&");

                if (pairs != null && pairs.length > 0) {
                    for (String pair : pairs) {
                        try {
                            String item = pair.trim();
                            int index = item.indexOf("=");
                            // A pair with no "=" gives index -1, which makes substring throw, and
                            // the catch drops that pair. Keys and values are URL-encoded here, not
                            // decoded, and a repeated key keeps its last value.
                            params.put(encodeUriComponent(item.substring(0, index)),
                                    encodeUriComponent(item.substring(index + 1)));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        return params;
    }
}
