/*
 * Shows a page's full-screen view, such as a video, over the whole activity window and then takes
 * it away again. Show and hide must come in pairs, because hide uses the view and the callback
 * that show saved.
 */
package com.sydetia.enfre;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity      mActivity;
    private View                mCustomView;
    private CustomViewCallback  mCustomViewCallback;

    public FullscreenableChromeClient(Activity activity) {
        mActivity = activity;
    }

    // 동영상 전체화면: 페이지의 뷰를 액티비티 위에 덮는다
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Kept so that onHideCustomView can remove this exact view and answer the page.
        mCustomView = view;
        mCustomViewCallback = callback;
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCustomView = null;
        // Needs an earlier onShowCustomView, whose callback this call answers so that the WebView
        // can go back to its own drawing.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
