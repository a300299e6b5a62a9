/*
 * Checks how MainActivity's web view and activity respond to links, finished pages, back presses,
 * push intents and full-screen video. setUp builds the activity through Site and settles it, so
 * the start page is loaded before each test. The helpers call the installed WebViewClient or
 * WebChromeClient directly and read started intents from Robolectric.
 */
package com.sydetia.enfre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        Site.start();
        // Kept as a controller so that tests can deliver new intents and drive the destroy
        // lifecycle.
        mController = Site.build().setup();
        Site.settle();
        mActivity = mController.get();
        mWebView = mActivity.findViewById(R.id.webView);
    }

    private boolean click(String url) {
        // Returns true when the client handles the URL itself, in which case the web view does not
        // load it.
        return shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
    }

    private Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void siteAndFacebookLinksStayInTheWebViewAndOthersOpenOutside() {
        // False keeps the load inside the web view, for the site's own addresses and the
        // facebook.com share page alike.
        assertFalse(click("http://localhost:8089/web/notice.html"));
        assertFalse(click("https://m.facebook.com/sharer.php"));
        assertNull(nextStarted());

        // An outside address is handled by starting an ACTION_VIEW intent for it.
        assertTrue(click("https://www.example.com/"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/", outside.getDataString());
    }

    @Test
    public void intentLinkStartsItsAppOrElseItsStorePage() {
        // An intent: URI. The part before #Intent becomes the started intent's data, and package
        // names the store page to fall back on.
        String link = "intent:kakaolink://send?msg=1#Intent;package=com.kakao.talk;end;";
        assertTrue(click(link));
        assertEquals("kakaolink://send?msg=1", nextStarted().getDataString());

        // From here on, starting an intent that no activity resolves fails, so the app link fails
        // and the store fallback is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
        // Only the store address resolves, so the second click ends at details?id= followed by the
        // link's package.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        assertTrue(click(link));
        assertEquals(store.getData(), nextStarted().getData());
    }

    @Test
    public void facebookClosePopupSendsTheWebViewHome() {
        mWebView.loadUrl("https://m.facebook.com/dialog/feed");
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // Calls onPageFinished with the close-popup address, as if the share dialog had closed
        // itself.
        client.onPageFinished(mWebView, "https://m.facebook.com/plugins/close_popup.php");

        assertEquals(Site.START_PAGE, shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        // Two history entries give the web view a page to go back to.
        shadowOf(mWebView).pushEntryToHistory(Site.START_PAGE);
        shadowOf(mWebView).pushEntryToHistory("http://localhost:8089/web/notice.html");

        pressBack();
        // Back goes back exactly once, with no press-again toast and no finish.
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void backTwiceOnTheFirstPageClosesTheAppAndAsksTheInterstitialToShow() {
        // With no history, the first back only shows the press-again toast.
        pressBack();
        assertEquals(mActivity.getString(R.string.finish_app), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());

        pressBack();
        assertTrue(mActivity.isFinishing());
        boolean[] shownBeforeDestroyed = {false};
        mActivity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity activity) {
                // Records, at destroy time, whether the interstitial ad logged a show call before
                // that point.
                shownBeforeDestroyed[0] = ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("show"));
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
        // Finishing does not destroy the activity by itself here, so the controller runs pause,
        // stop and destroy, which fires the callback.
        mController.pause().stop().destroy();
        assertTrue(shownBeforeDestroyed[0]);
    }

    private void pressBack() {
        // Sends both a down and an up event through dispatchKeyEvent, as a real key press delivers
        // them.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pushWithAnAddressOpensItAndClosesAndOtherPushesChangeNothing() {
        // A payload that is not an address neither starts anything nor finishes the activity.
        mController.newIntent(new Intent().putExtra("com.tapjoy.PUSH_PAYLOAD", "gift"));
        assertNull(nextStarted());
        assertFalse(mActivity.isFinishing());

        // An address payload opens outside the app and finishes the activity.
        mController.newIntent(new Intent().putExtra("com.tapjoy.PUSH_PAYLOAD", "http://localhost:8089/web/event.html"));
        assertEquals("http://localhost:8089/web/event.html", nextStarted().getDataString());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversTheActivityUntilItIsHidden() {
        WebChromeClient chrome = shadowOf(mWebView).getWebChromeClient();
        View video = new View(mActivity);
        boolean[] hidden = {false};

        // The lambda is the CustomViewCallback and records that onHideCustomView answered it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The video view is added straight to the window's decor view, above the activity's own
        // content.
        assertSame(mActivity.getWindow().getDecorView(), video.getParent());
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        chrome.onHideCustomView();
        assertNull(video.getParent());
        // Hiding clears the fullscreen flag bit again.
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
    }
}
