/*
 * Checks how MainActivity starts. It loads the web_url named in the site's JSON, shows a
 * bad-network dialog when the site is down or its JSON won't parse, and shows a no-network dialog
 * whose button closes the app when no connection is up.
 */
package com.sydetia.enfre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Site.start();
    }

    @Test
    public void loadsTheStartPageThatTheSiteNames() throws Exception {
        assertEquals(Site.START_PAGE, Site.loadedUrl(Site.launch()));
    }

    @Test
    public void unreachableSiteShowsBadNetworkAndNoStartDialogCrash() throws Exception {
        // Every request now fails. The next setUp starts the server again, because Site.start
        // relaunches a server that is no longer alive.
        Site.stop();
        Site.launch();

        assertBadNetworkDialog();
    }

    @Test
    public void showsBadNetworkWhenTheSiteJsonIsBroken() throws Exception {
        // Truncated JSON: it can be fetched but not parsed.
        Site.write("json/enfre", "{\"web_url\":\n");
        Site.launch();

        assertBadNetworkDialog();
    }

    @Test
    public void withoutNetworkShowsNoNetworkAndItsButtonCloses() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, so whichever type the check reads, none
        // reports a connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // The dialog is read right after setup, with no settle, so it must appear before any
        // background work finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_dialog_no_network_text), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the click's queued work runs before isFinishing is read.
        Site.settle();
        assertTrue(activity.isFinishing());
    }

    private static void assertBadNetworkDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_dialog_bad_network_text),
                shadowOf(dialog).getMessage());
    }
}
