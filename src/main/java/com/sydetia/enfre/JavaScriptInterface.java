package com.sydetia.enfre;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    private final Context mContext;

    public JavaScriptInterface(Context context) {
        mContext = context;
    }

    // 페이지에서 Android.showMP4Video(주소, "화질1|화질2|...", 재생 종류, 제목) 로 호출
    @JavascriptInterface
    public void showMP4Video(String url, String qualities, String playType, String title) {
        Intent intent = new Intent(MainActivity.WEB_CONTROLS_ACTION);
        intent.putExtra("dm_url", url);
        intent.putExtra("dm_qualities", qualities);
        intent.putExtra("play_type", playType);
        intent.putExtra("dm_title", title);
        mContext.sendBroadcast(intent);
    }
}
