/*
 * Checks the path from the page's JavaScript call to a started player. MainActivity fetches a JSON
 * that maps qualities to addresses, picks the first listed quality that has a usable address, and
 * opens it either in an outside viewer or in CastPlayerActivity, depending on the play type.
 * Failures show a toast, and calls from off-site pages or other apps start nothing.
 */
package com.sydetia.enfre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String QUALITIES = "http://localhost:8089/video/qualities.json";
    static final String VIDEO = "http://localhost:8089/video/720.mp4";

    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Site.start();
        // 1080 and 480 map to the string null, so with 1080|720|480 the first usable quality is
        // 720, and VIDEO is the address expected.
        Site.write("video/qualities.json", "{\"1080\":\"null\",\"720\":\"" + VIDEO + "\",\"480\":\"null\"}\n");
        mActivity = Site.launch();
    }

    /** What the start page does: calls the object that the web view holds as "Android". */
    private void play(String url, String qualities, String playType) throws InterruptedException {
        WebView webView = mActivity.findViewById(R.id.webView);
        ((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).showMP4Video(url, qualities, playType, "제목");
        // Runs the posted check, the broadcast and the fetch it starts through to completion.
        Site.settle();
    }

    @Test
    public void normalPlayOpensTheFirstQualityTheSiteHasInAVideoPlayer() throws Exception {
        play(QUALITIES, "1080|720|480", "normal");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(VIDEO, started.getDataString());
        assertEquals("video/*", started.getType());
    }

    @Test
    public void castPlayStartsCastPlayerActivityWhichPlaysIt() throws Exception {
        play(QUALITIES, "1080|720|480", "chromecast");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CastPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Builds the player from the very intent MainActivity sent, so its own extras are what
        // gets checked.
        CastPlayerActivity player = Robolectric.buildActivity(CastPlayerActivity.class, started).setup().get();
        assertEquals("제목", player.getTitle());
        // The VideoView is the content frame's only child, because CastPlayerActivity sets it as
        // the content view.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void aMissingAddressOrQualityShowsTheLoadFailedToast() throws Exception {
        // This address answers 404, so the fetch fails.
        play("http://localhost:8089/video/missing.json", "720", "normal");
        assertEquals(1, ShadowToast.shownToastCount());
        // 720p is not a key in the JSON, so no address is found, and a second toast with the same
        // text appears.
        play(QUALITIES, "720p", "normal");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(mActivity.getString(R.string.error_load_media_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageOffTheSiteOrAnotherAppStartsNoVideo() throws Exception {
        ((WebView) mActivity.findViewById(R.id.webView)).loadUrl("https://www.example.com/");
        play(QUALITIES, "720", "normal");
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(mActivity.getPackageManager()).installPackage(other);
        // Carries the same action and extras but comes from another package, and must still start
        // nothing.
        mActivity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MainActivity.WEB_CONTROLS_ACTION)
                .putExtra("dm_url", QUALITIES).putExtra("dm_qualities", "720").putExtra("play_type", "normal"));
        Site.settle();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
