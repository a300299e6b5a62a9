package com.sydetia.enfre;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs MainActivity under Robolectric, its host here, against the site stand-in
 * that is already running, and prints what the screen shows, then what back on the first page shows.
 * The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Site.launch();
        System.out.println("web view: " + Site.loadedUrl(activity));
        // The count of dialogs already printed, so that the back step prints only new ones.
        int shown = printDialogs(0);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("back:");
        printDialogs(shown);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static int printDialogs(int from) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Casts every shown dialog to AlertDialog; any other dialog would throw here.
        for (Dialog dialog : dialogs.subList(from, dialogs.size())) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shown.getTitle() + " | " + shown.getMessage());
        }
        return dialogs.size();
    }
}
