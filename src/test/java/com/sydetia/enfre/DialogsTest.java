/*
 * Checks the dialogs that MainActivity builds from XML the local site serves: the update prompt
 * from version/enfre, the start dialog, and the closing dialog shown on back. Each test writes its
 * XML into Site's folder before launching, then presses buttons on the AlertDialog that appears
 * and checks which activity starts and whether the activity finishes.
 */
package com.sydetia.enfre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One dialog spec that the start and closing tests reuse. USE switches it on or off, and the
     * last test shows that having PACKAGE installed suppresses the closing dialog.
     */
    static final String DIALOG = "<DIALOG><USE>true</USE><TITLE>제목</TITLE><MSG>내용</MSG>"
            + "<YTEXT>설치</YTEXT><NTEXT>종료</NTEXT><CTEXT>취소</CTEXT>"
            + "<URL>market://details?id=com.example.app</URL><PACKAGE>com.example.app</PACKAGE></DIALOG>";

    @Before
    public void setUp() throws Exception {
        // Clears the site folder and writes the JSON and a switched-off version check again, so
        // files that one test writes never reach the next test.
        Site.start();
    }

    @Test
    public void anotherVersionShowsTheUpdateDialogWhoseButtonOpensTheUpdate() throws Exception {
        // Counts as another version, since VER 1.0 in the next test counts as the same one.
        Site.write("version/enfre", "<VERSION><ON>true</ON><URL>market://details?id=com.sydetia.enfre</URL><VER>2.0</VER></VERSION>");
        MainActivity activity = Site.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.should_update_title), shadowOf(dialog).getTitle());
        // The update prompt holds back the start page, so the web view never gets a URL.
        assertNull(Site.loadedUrl(activity));
        assertFirstButtonOpensAndCloses(activity, dialog, "market://details?id=com.sydetia.enfre");
    }

    @Test
    public void theSameVersionLoadsTheStartPageWithNoDialog() throws Exception {
        Site.write("version/enfre", "<VERSION><ON>true</ON><URL>market://details?id=com.sydetia.enfre</URL><VER>1.0</VER></VERSION>");
        MainActivity activity = Site.launch();

        assertEquals(Site.START_PAGE, Site.loadedUrl(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startDialogShowsWhatTheSiteGivesAndItsFirstButtonOpensItsUrl() throws Exception {
        Site.write("start_dialog/enfre", DIALOG);
        MainActivity activity = Site.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("제목", shadowOf(dialog).getTitle());
        assertEquals("내용", shadowOf(dialog).getMessage());
        // YTEXT, NTEXT and CTEXT fill the positive, neutral and negative buttons, in that order.
        assertEquals("설치", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("종료", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("취소", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFirstButtonOpensAndCloses(activity, dialog, "market://details?id=com.example.app");
    }

    @Test
    public void startDialogNotInUseShowsNone() throws Exception {
        // Only the USE flag changes, so the missing dialog comes from that flag alone.
        Site.write("start_dialog/enfre", DIALOG.replace("<USE>true", "<USE>false"));
        Site.launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnTheFirstPageShowsTheClosingDialogWhoseFinishButtonCloses() throws Exception {
        Site.write("close_dialog/enfre", DIALOG);
        MainActivity activity = Site.launch();

        // onKeyDown returns true, meaning the back key was consumed instead of closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("제목", shadowOf(dialog).getTitle());
        // The dialog takes the place of the press-again toast.
        assertNull(ShadowToast.getLatestToast());
        // Here the neutral (NTEXT) button is the one that finishes the app.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Site.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithTheClosingDialogsPackageInstalledShowsThePressAgainToast() throws Exception {
        Site.write("close_dialog/enfre", DIALOG);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app";
        // Robolectric's package manager now reports the spec's PACKAGE as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity activity = Site.launch();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With that package installed, back skips the closing dialog and falls back to the
        // press-again toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.finish_app), ShadowToast.getTextOfLatestToast());
    }

    private static void assertFirstButtonOpensAndCloses(MainActivity activity, AlertDialog dialog, String url) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A click may start AsyncTasks; settle waits for them and runs their queued results before
        // the started intent is read.
        Site.settle();
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
