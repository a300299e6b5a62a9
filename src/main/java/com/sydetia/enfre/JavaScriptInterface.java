/*
 * Lets page JavaScript ask for a video. When the WebView's current page lies under the load_url
 * address, the request is passed to MainActivity as a WEB_CONTROLS_ACTION broadcast.
 */
package com.sydetia.enfre;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JavaScriptInterface {
    private final Context mContext;
    private final WebView mWebView;

    public JavaScriptInterface(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    // 페이지에서 Android.showMP4Video(주소, "화질1|화질2|...", 재생 종류, 제목) 로 호출
    // 사이트(load_url) 밖의 페이지에서 부른 것은 무시
    @JavascriptInterface
    public void showMP4Video(final String url, final String qualities, final String playType, final String title) {
        // JavaScript calls arrive on a WebView background thread, and getUrl must be read on the
        // UI thread, so both the check and the send are posted there.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String pageUrl = mWebView.getUrl();
                // A prefix check; a null URL, before any page has loaded, is refused as well.
                if (pageUrl == null || !pageUrl.startsWith(mContext.getString(R.string.load_url))) {
                    return;
                }
                Intent intent = new Intent(MainActivity.WEB_CONTROLS_ACTION);
                intent.putExtra("dm_url", url);
                intent.putExtra("dm_qualities", qualities);
                intent.putExtra("play_type", playType);
                intent.putExtra("dm_title", title);
                mContext.sendBroadcast(intent);
            }
        });
    }
}
