/*
 * Runs a WebView shell whose content, update check and optional pop-up dialogs come from server
 * files, with ads and event tracking around them. When a network is up, onCreate adds the fragment
 * holding the web view, starts the ad SDKs, and runs three background downloads at once: a
 * one-line JSON giving the web address, and XML files for a start dialog and a close dialog. A
 * good JSON result chains to a version XML check. That check posts a code to a weak-referenced
 * Handler, which then shows the update prompt, shows a network error, or loads the first page into
 * the fragment. The XML tasks fill shared activity fields that the back-key handler and the dialog
 * builders read later. A permission-guarded broadcast receiver takes video requests, resolves a
 * playable address from a gzip JSON reply, and hands it to an external player or the cast
 * activity.
 */
package com.sydetia.enfre;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tapjoy.Tapjoy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
    public static final String  LINE_SEPERATOR = System.getProperty("line.separator");

    /**
     * Codes posted to mHandler. Values must stay distinct because handleMessage switches on them;
     * only the first three have a case there.
     */
    protected static final int  SHOULD_UPDATE = 0;
    protected static final int  BAD_NETWORK = 1;
    protected static final int  PASS_UPDATE = 2;
    protected static final int  SHOW_ALERT_DIALOG = 3;
    protected static final int  AD_DATA_LOAD_SUCCESS = 4;
    protected static final int  AD_DATA_LOAD_FAIL = 5;

    /**
     * Last network or update dialog shown. showDialogNoNetwork cancels it before showing another,
     * so two of these dialogs are not stacked.
     */
    DialogInterface             mPopupDlg = null;
    /**
     * Filled from the TAG element of the version XML. It is reset neither before nor after
     * parsing.
     */
    private String              mKeyUserAgent;
    /**
     * Filled from the version XML's UPDATE element and cleared to null in
     * GetVerXMLTask.onPreExecute before each parse.
     */
    private String              mMarketURL;
    /**
     * Filled from the URL element of the version XML; it is the link the update dialog opens or
     * stores for later.
     */
    private String              mUpdateURL;
    /**
     * Filled from the TEXT element of the version XML and cleared before each parse.
     */
    private String              mLinkText;
    private PlaceholderFragment mFragment;
    private CharSequence        mTitle;
    private Toast               toast;
    /**
     * Close-dialog content written by GetCloseDialogXMLTask from the TITLE, MSG, YTEXT, NTEXT,
     * CTEXT, URL and PACKAGE elements. A button label that is the literal text "null" makes
     * showCloseDialog leave that button out.
     */
    private String              mCloseDialogTitle;
    private String              mCloseDialogMessage;
    private String              mCloseDialogPositiveButtonText;
    private String              mCloseDialogNagativeButtonText;
    private String              mCloseDialogCancelButtonText;
    private String              mCloseDialogUrl;
    /**
     * Start-dialog content, filled by GetStartDialogXMLTask from the same element names the close
     * dialog uses.
     */
    private String              mStartDialogTitle;
    private String              mStartDialogMessage;
    private String              mStartDialogPositiveButtonText;
    private String              mStartDialogNagativeButtonText;
    private String              mStartDialogCancelButtonText;
    private String              mCloseDialogPackageName;
    private String              mStartDialogPackageName;
    private String              mStartDialogUrl;
    /**
     * Created and loaded only on the online path of onCreate, so it stays null when offline, which
     * is why Interstitial checks for null.
     */
    private InterstitialAd      interstitialAd;
    /**
     * Banner view from the layout. It is looked up only on the online path, so onDestroy checks it
     * for null before destroying it.
     */
    private AdView ad;

    /**
     * Set from the USE element of each dialog XML; the close flag decides whether the back key may
     * show the close dialog.
     */
    private boolean             mIsUsingStartDialog = false;
    private boolean             mIsUsingCloseDialog = false; 
    /**
     * True once getPackageInfo finds the close-dialog package installed; while true the back key
     * skips the close dialog. Both dialog tasks reset it to false when they start.
     */
    private boolean             mIsAlreadyInstalled = false;

    /**
     * Built during construction on the main thread, so its messages run on the UI thread where
     * dialogs and web view calls are allowed.
     */
    private final ResultHandler mHandler = new ResultHandler(this);

    /**
     * Holds the activity only weakly, so queued messages don't keep a destroyed activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public ResultHandler(MainActivity activity) {
            this.mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Turns task outcomes into UI: an update prompt, a blocking network dialog, or the first page
     * load. Unknown codes are ignored.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            // 버전정보 업데이트 검색 완료 후 실행
            case SHOULD_UPDATE:
                showDialogShouldUpdate(mUpdateURL);
                break;

            // 네트워크 접속실패 시 실행
            case BAD_NETWORK:
                showDialogNoNetwork(this.getResources().getString(R.string.network_dialog_bad_network_text));
                break;

            // 버전정보 업데이트 검색 완료 후 업데이트 할 버전이 없는 경우 실행
            case PASS_UPDATE:
                // mFragment is set here because the tasks that post this code are only started in
                // the onCreate branch that creates the fragment.
                mFragment.loadFirstWebView(mWebUrl);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Resources res = getResources();

        // Registered on both network paths so the unconditional unregister in onDestroy always has
        // a matching registration. The permission argument admits only senders that hold that
        // permission.
        registerReceiver(mWebControlReceiver, new IntentFilter(WEB_CONTROLS_ACTION), WEB_CONTROLS_PERMISSION, null);

        // The offline path shows only the blocking dialog. The fragment, ads and tasks are never
        // started, so mFragment stays null.
        if (isNetworkStat(getApplicationContext()))
        {
            mTitle = res.getString(R.string.app_name);
            mFragment = PlaceholderFragment.newInstance(0);
            // replace() puts the fragment into the container; its view, and so the web view, is
            // built later in onCreateView.
            getFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();

            // Tapjoy 초기화
            Tapjoy.connect(this, res.getString(R.string.tapjoy_sdkKey));
            Tapjoy.setDebugEnabled(false);
            Tapjoy.setGcmSender(res.getString(R.string.gcm_project_id));
            
            // 메인 Url 설정
            mMainUrl = getSiteUrl(R.string.json_url);
            // The three downloads run in parallel and may finish in any order. Only the JSON task
            // leads on to the version check and the first page load.
            executeTask(new GetMainListJSONDataTask(), mMainUrl);
            executeTask(new GetStartDialogXMLTask(), getSiteUrl(R.string.start_dialog_xml_url));
            executeTask(new GetCloseDialogXMLTask(), getSiteUrl(R.string.close_dialog_xml_url));
            
            //Admob
            interstitialAd = new InterstitialAd(this);
            ad = (AdView) findViewById(R.id.adView);
            interstitialAd.setAdUnitId(res.getString(R.string.admob_popup_ad_id));

            // One request object serves both the interstitial and the banner.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            ad.loadAd(adRequest);
        }
        else
        {
            showDialogNoNetwork(res.getString(R.string.network_dialog_no_network_text));
        }
    }

    private String getSiteUrl(int pathId) {
        final Resources res = getResources();
        return res.getString(R.string.main_url) + res.getString(pathId) + res.getString(R.string.app_name_en);
    }

    /**
     * On API 14 and later it asks for the thread pool explicitly, because execute() there uses a
     * serial executor and the three onCreate tasks would wait on one another. Older versions use
     * execute().
     */
    private static void executeTask(AsyncTask<String, Void, String> task, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        else
        {
            task.execute(url);
        }
    }

    /**
     * Shows the pop-up ad only when one has finished loading; otherwise it does nothing.
     */
    public void Interstitial()
    {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // CookieSyncManager must exist before onResume and onPause call getInstance(); onStart
        // always runs before onResume, which keeps that order.
        CookieSyncManager.createInstance(this);

        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts cookie syncing and resumes the web view through reflection, by method name.
        CookieSyncManager.getInstance().startSync();
        if (mFragment != null) {
            // mFragment is null on the offline path, so the web view call is skipped there.
            mFragment.callHiddenWebViewMethod("onResume");
        }
    }

    @Override
    protected void onStop() {
        // Tapjoy is told about the stop before the framework's own stop handling runs.
        Tapjoy.onActivityStop(this);

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        if (mFragment != null) {
            mFragment.callHiddenWebViewMethod("onPause");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String data = intent.getStringExtra("com.tapjoy.PUSH_PAYLOAD");        
        if (data != null && data.startsWith("http://")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(data));
            startActivity(i);
            // After handing the link to a browser in a new task, this activity closes.
            finish();
        }
    }
	
    /**
     * Encodes to UTF-8 and decodes back, which returns the same text for well-formed input, so the
     * visible effect is trim(). A null argument throws inside the try, is caught, and null is
     * returned.
     */
    public String encodeUTF(String strToString) {
        String encoded = "";
        try {
            byte sbt[] = strToString.getBytes("UTF-8");
            encoded = new String(sbt, "UTF-8");
            encoded = encoded.trim();
        } catch (Exception e) {
            encoded = strToString;
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Sets the action bar title to mTitle, which only the online path of onCreate assigns.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Static, so these values are shared by the tasks and the static fragment class and outlive
     * any one activity instance. mWebUrl comes from the JSON and is used for the first load and
     * for goHome.
     */
    private static String mWebUrl;
    private static String mMainUrl;
    private static String mAdUrl;
    private static String useWebLink;
    /**
     * Downloads the main JSON; on success it chains the version check, otherwise it posts
     * BAD_NETWORK.
     */
    private class GetMainListJSONDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays "fail" on network errors; a JSON parse error gives "error". onPostExecute
            // treats any value other than "success" as a network failure.
            String result = "fail";
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader reader = new BufferedReader(isr);
                    // Only the first line of the body is read, so the JSON object must be on one
                    // line; an empty body leaves the result "fail".
                    String tmp = reader.readLine();
                    reader.close();

                    if (tmp != null) {
                        // A reply without a "web_url" key makes getString throw JSONException, so
                        // the result becomes "error".
                        JSONObject mainObj = new JSONObject(tmp);
                        mWebUrl = mainObj.getString("web_url");
                        if (mMainUrl != null) {
                            result = "success";
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The version check starts only after mWebUrl is known, so a PASS_UPDATE from that
            // check always has a URL to load.
            if ("success".equals(result)) {
                executeTask(new GetVerXMLTask(), getSiteUrl(R.string.ver_xml_url));
            } else {
                mHandler.sendEmptyMessage(BAD_NETWORK);
            }
        }
    }

    /**
     * Back key order: step back in web history first; then, if configured, show the close dialog;
     * otherwise require a second press within 2000 ms to leave.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mFragment.onKeyDown(keyCode, event))
            {
                return true;
            }
            else
            {
                // The close dialog is used only when the XML turned it on and its target package
                // was not found installed.
                if (mIsUsingCloseDialog && !mIsAlreadyInstalled)
                {
                    // All four fields must have been parsed; otherwise this falls back to the same
                    // double-press rule used below.
                    if (mCloseDialogTitle != null && mCloseDialogMessage != null && mCloseDialogUrl != null && mCloseDialogPackageName != null)
                    {
                        showCloseDialog();
                    }
                    else
                    {
                        // The first press, or a press more than 2000 ms after the last one,
                        // records the time, shows the hint toast and consumes the key. For
                        // example, presses at t=10000 and t=11500 leave the app, while a second
                        // press at t=12500 shows the hint again.
                        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                            backKeyPressedTime = System.currentTimeMillis();
                            showGuide();
                            return true;
                        }
                        // Inside the window the hint toast is cancelled and the key falls through
                        // to the default back handling.
                        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                            toast.cancel();
                        }
                    }
                }
                else
                {
                    // Same double-press rule for when no close dialog is configured.
                    if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                        backKeyPressedTime = System.currentTimeMillis();
                        showGuide();
                        return true;
                    }
                    if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                        toast.cancel();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at 0, so the first press is always more than 2000 ms later in epoch milliseconds and
     * always shows the hint.
     */
    private long backKeyPressedTime = 0;

    /**
     * Keeps the toast in a field so a second back press can cancel it.
     */
    public void showGuide() {
        toast = Toast.makeText(this, this.getResources().getString(R.string.finish_app), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A non-cancelable dialog whose only button closes the activity; the app cannot carry on
     * without a network.
     */
    private void showDialogNoNetwork(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources res = getResources();
        builder.setTitle(res.getString(R.string.network_dialog_title));
        builder.setMessage(message).setCancelable(false)
               .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                   }
               });
        // Cancels any dialog still showing from an earlier call so only the newest is left.
        if(mPopupDlg != null)
        {
            mPopupDlg.cancel();
        }
        mPopupDlg = builder.show();
    }

    /**
     * Forces an update: the back key and the only button both end the activity, and the button
     * also opens or stores the update link.
     */
    private void showDialogShouldUpdate(final String updateUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources res = getResources();

        builder.setTitle(res.getString(R.string.should_update_title));
        builder.setMessage(res.getString(R.string.should_update_text)).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Only the key-down event reacts, so one back press runs finish() once and
                        // not again on key-up.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                }).setPositiveButton(res.getString(R.string.should_update_posit_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = pref.edit();
                        // While the lock screen blocks input, the link is saved in default
                        // preferences with the flag set to true, and the activity closes without
                        // launching the store.
                        if (keyguardManager.inKeyguardRestrictedInputMode())
                        {
                            edit.putBoolean("inKeyguardRestrictedInputMode", true);
                            edit.putString("market_url", updateUrl);
                            edit.commit();
                            finish();
                        }
                        else
                        {
                            // When the device is unlocked the flag is cleared and the link is
                            // opened at once.
                            edit.putBoolean("inKeyguardRestrictedInputMode", false);
                            edit.commit();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(updateUrl));
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        mPopupDlg = builder.show();
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when a mobile, Wi-Fi or WiMAX network is connected. The mobile and WiMAX entries can be
     * null on devices without those radios, so both are checked before use.
     */
    public static boolean isNetworkStat(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // WiMAX counts only when the platform reports an entry for it.
        boolean wimax = false;
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (networkInfo != null) {
            wimax = networkInfo.isConnected();
        }

        // Devices without a mobile radio return null for it, so only Wi-Fi and WiMAX are checked
        // there.
        if (mobile != null) {
            return mobile.isConnected() || wifi.isConnected() || wimax;
        } else {
            return wifi.isConnected() || wimax;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so a 20-byte digest gives
     * 40 characters.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte aData : data) {
            // The mask removes the sign extension of the byte widened to int. For 0xA3 (-93), >>>
            // 4 gives 0x0FFFFFFA, and & 0x0F leaves 0xA, written as 'a'.
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalf = 0;

            // Runs exactly twice per byte: twoHalf 0 writes the high nibble, then twoHalf 1 writes
            // the low nibble set on the line below. For 0xA3 the output is "a3".
            do {
                if ((0 <= halfByte) && (halfByte <= 9)) {
                    buf.append((char) ('0' + halfByte));
                } else {
                    buf.append((char) ('a' + (halfByte - 10)));
                }

                // The low nibble is picked up for the second pass, so 0xA3 gives 3 after 'a'.
                halfByte = aData & 0x0F;
            } while (twoHalf++ < 1);
        }

        return buf.toString();
    }

    /**
     * SHA-1 of the text as ISO-8859-1 bytes, returned as hex.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 gives one byte per char, so text.length() equals the byte count. Characters
        // outside that set are encoded as '?' before hashing.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Returns the telephony device ID, falling back to the secure Android ID. Exceptions from
     * either lookup are swallowed, and null is returned if both give nothing.
     */
    public String getDeviceId_2() {
        String deviceId = null;

        try {
            deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception ignored) {
        }
        // The fallback runs only when the first lookup threw or returned null.
        if (deviceId == null) {
            try {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored1) {
            }
        }
        return deviceId;
    }

    /**
     * Static wrappers so the static fragment and its listeners can send Tapjoy events without an
     * activity reference.
     */
    public static void trackEventToTapjoy(String category) {
        Tapjoy.trackEvent(category);
    }

    /**
     * Four-part form; callers pass null for the parts they don't use.
     */
    public static void trackEventToTapjoy(String category, String subCategory, String action, String extra) {
        Tapjoy.trackEvent(category, subCategory, action, extra);
    }

    /**
     * Chosen video address, cleared when GetMP4UrlTask starts and read by the Runnable its
     * onPostExecute posts.
     */
    String mUrl;
    /**
     * Reads the version XML and reports "success" (update needed), "pass" (no update or check off)
     * or "fail".
     */
    private class GetVerXMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Cleared before parsing so values from an earlier run don't survive a reply that
            // leaves those elements out.
            mMarketURL = null;
            mLinkText = null;

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "fail";
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                InputStream in = conn.getInputStream();
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(in, "UTF-8");
                int parserEvent = parser.getEventType();
                String tag;

                // Elements are handled in document order. An ON element must come before VER to
                // switch the check off, and nothing after VER is read because VER always returns.
                // A document with neither a false ON nor a VER reaches the end and stays "fail",
                // which shows the network dialog.
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();

                            if (tag.equals("TAG")) {
                                mKeyUserAgent = parser.nextText();
                            } else if (tag.equals("UPDATE")) {
                                mMarketURL = parser.nextText();
                            } else if (tag.equals("URL")) {
                                mUpdateURL = parser.nextText();
                            } else if (tag.equals("TEXT")) {
                                mLinkText = parser.nextText();
                            } else if (tag.equals("ON")) {
                                // Any ON value other than "true", in any letter case, skips the
                                // version check and the page loads normally.
                                if (!"true".equalsIgnoreCase(parser.nextText())) {
                                    in.close();
                                    return "pass";
                                }
                            } else if (tag.equals("VER")) {
                                // The installed versionName is compared with the text of the VER
                                // element.
                                String verInfo = MainActivity.getVersionName(MainActivity.this.getApplicationContext());

                                // Case-insensitive comparison: an installed "1.0.2" against a
                                // server "1.0.3" gives "success" and the update prompt, and equal
                                // values give "pass". A null installed version also gives "pass".
                                if (verInfo != null && !verInfo.equalsIgnoreCase(parser.nextText())) {
                                    in.close();
                                    return "success";
                                }
                                in.close();
                                return "pass";
                            }
                            break;
                        case XmlPullParser.END_TAG:

                            break;
                        case XmlPullParser.TEXT:
                            break;
                        default:
                            break;
                    }
                    parserEvent = parser.next();
                }
                // Reached only when no VER element ended the parse early; the result is still
                // "fail".
                in.close();
            } catch (XmlPullParserException e) {
                result = "fail";
            } catch (NumberFormatException nfe) {
                result = "fail";
            } catch (IOException e) {
                result = "fail";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Maps each result string to a handler code; any other string posts nothing.
            if ("success".equals(result)) {
                mHandler.sendEmptyMessage(SHOULD_UPDATE);
            } else if ("fail".equals(result)) {
                mHandler.sendEmptyMessage(BAD_NETWORK);
            } else if ("pass".equals(result)) {
                mHandler.sendEmptyMessage(PASS_UPDATE);
            }
        }
    }

    /**
     * Fetches the gzip JSON for a video and picks the first quality entry that has an address,
     * then plays it.
     */
    private class GetMP4UrlTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Cleared so a failed run can't reuse an address from an earlier request.
            mUrl = null;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "fail";
            try {
                URL url = new URL(urls[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Asks for a gzip body; only replies actually marked gzip are parsed, and any
                // other reply leaves the result "fail".
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = conn.getInputStream();
                    
                    // Content-Encoding is compared case-insensitively to "gzip" before the body is
                    // unzipped.
                    if ("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"))) 
                    {
                        GZIPInputStream gstream = new GZIPInputStream(is);
                        InputStreamReader isr = new InputStreamReader(gstream);
                        BufferedReader reader = new BufferedReader(isr);
                        String tmp;
                        
                        // Each line is parsed as its own JSON object until one yields an address.
                        // A line that lacks a key listed in mQualities makes getString throw, and
                        // the whole task fails.
                        while ((tmp = reader.readLine()) != null) 
                        {
                            JSONObject mainObj = (JSONObject) new JSONTokener(tmp).nextValue();
                            boolean bBreak = false;
                            for (int i = 0; i < mQualities.length; ++i) 
                            {
                                String strQuality = mainObj.getString(mQualities[i]);
                                // The server marks an absent quality with the text "null", matched
                                // in any letter case.
                                if (!"null".equalsIgnoreCase(strQuality))
                                {
                                    mUrl = strQuality;
                                    bBreak = true;
                                    break;
                                }
                            }
                            
                            if (bBreak) 
                            {
                                result = "success";
                                // Stops reading once an address is found, so later lines are
                                // ignored.
                                break;
                            }
                        }
                        gstream.close();
                    }
                }
            } catch (NumberFormatException nfe) {
                result = "fail";
            } catch (IOException e) {
                result = "fail";
            } catch (JSONException e) {
                result = "fail";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute already runs on the UI thread; posting through mHandler only delays
            // the toast or the player launch until the next loop turn.
            if ("fail".equals(result)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast = Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getResources().getString(R.string.error_load_media_failed), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else if ("success".equals(result)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The play type "normal" opens the system video player; any other value,
                        // including null, opens CastPlayerActivity with the title.
                        if ("normal".equalsIgnoreCase(mPlayType)) {
                            showOnMoviePlayer(mUrl);
                        } else {
                            showOnCastPlayer(mMovieTitle, mUrl);
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds the app's WebView. It sends in-site links through the web view and others to external
     * apps, tracks page starts and external clicks, and blocks loads asked for before the first
     * one.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Argument key for the section number; the number is stored but not read in the shown
         * code.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private CustomWebView mWebView;
        public final static String INTENT_PROTOCOL_START = "intent:";
        public final static String INTENT_PROTOCOL_INTENT = "#Intent;";
        public final static String INTENT_PROTOCOL_END = ";end;";
        public final static String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
        private ProgressBar mLoadProgressBar = null;
        private String mHomeUrl;
        /**
         * Set only by loadFirstWebView; goHome, loadUrl and reload do nothing until the first page
         * has been requested.
         */
        public boolean mIsSuccessPass = false;

        /**
         * Factory that stores the section number in the arguments bundle, which the framework
         * keeps when it recreates the fragment.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            initWebView(rootView);
            return rootView;
        }

        /**
         * Sets up the web view: JavaScript, pinch zoom without on-screen buttons, wide viewport,
         * URL routing, progress bar updates, and a JavaScript bridge.
         */
        private void initWebView(View rootView) {
            mLoadProgressBar = (ProgressBar) rootView.findViewById(R.id.loaderProgressBar);
            if (mLoadProgressBar != null) {
                mLoadProgressBar.setProgress(0);
            }
            mWebView = (CustomWebView) rootView.findViewById(R.id.webView);

            if (mWebView != null) {
                WebSettings settings = mWebView.getSettings();
                // JavaScript is turned on because the page uses the "Android" bridge added below.
                settings.setJavaScriptEnabled(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        final Resources res = getResources();
                        // Android에서 Intent 처리하기
                        if (url.startsWith(INTENT_PROTOCOL_START)) {
                            final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
                            final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
                            // Without a "#Intent;" marker the web view is left to handle the URL
                            // itself.
                            if (customUrlEndIndex < 0) {
                                return false;
                            } else {
                                // The text between "intent:" and "#Intent;" is opened first as a
                                // plain VIEW intent.
                                final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
                                } catch (ActivityNotFoundException e) {
                                    // When no app takes the custom URL, the package is taken from
                                    // after "#Intent;" up to ";end;", or to the end of the string
                                    // if ";end;" is absent, and its store page is opened.
                                    final int packageStartIndex = customUrlEndIndex + INTENT_PROTOCOL_INTENT.length();
                                    final int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);
                                    String packageName = url.substring(packageStartIndex, (packageEndIndex < 0) ? url.length() : packageEndIndex);
                                    // Strips the "package=" prefix so only the package name
                                    // follows the store prefix; text without the prefix is used as
                                    // it is.
                                    if (packageName.startsWith("package=")) {
                                        packageName = packageName.substring("package=".length());
                                    }
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName)));
                                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_external_click), res.getString(R.string.tapjoy_category_external_click), GOOGLE_PLAY_STORE_PREFIX + packageName, null);
                                    return true;
                                }
                                trackEventToTapjoy(res.getString(R.string.tapjoy_category_external_click), res.getString(R.string.tapjoy_category_external_click), customUrl, null);
                                return true;
                            }
                        }
                        else {
                            // Stays in the web view: URLs under load_url, http URLs to the social
                            // host named in the check, and every URL when load_url_link_use is not
                            // "true".
                            String szLoadUrl = res.getString(R.string.load_url);
                            if (url.startsWith(szLoadUrl)
                                    || (url.startsWith("http") && url.contains("facebook.com"))
                                    || !"true".equals(res.getString(R.string.load_url_link_use)))
                            {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                            else
                            {
                                // Every other URL goes to an external app in a new task and is
                                // then tracked.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(url));

                                try {
                                    startActivity(intent);
                                }
                                catch (ActivityNotFoundException e) {
                                    // If one messaging link scheme has no handler, the store page
                                    // for the package in the code is opened; other unhandled URLs
                                    // are dropped silently, and the click is still tracked below.
                                    if (url.startsWith("kakaolink:")) {
                                        // 카카오톡 미설치시 설치 페이지로..
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
                                    }
                                }
                                // Tracked after the launch attempt whether or not an app took the
                                // URL.
                                trackEventToTapjoy(res.getString(R.string.tapjoy_category_external_click), res.getString(R.string.tapjoy_category_external_click), url, null);
                                return true;
                            }
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Resources res = getResources();
                        // Every page start, including redirects, is sent to Tapjoy before the
                        // progress bar is shown.
                        trackEventToTapjoy(res.getString(R.string.tapjoy_category_url_click), res.getString(R.string.tapjoy_category_url_click), url, null);
                        mLoadProgressBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        mLoadProgressBar.setVisibility(ProgressBar.INVISIBLE);
                        // When the social host's close_popup page finishes, the view goes home and
                        // history is cleared so the back key can't return to the popup.
                        if ((url.startsWith("http")
                                && url.contains("facebook.com")
                                && url.contains("plugins/close_popup"))) {
                            goHome();
                            mWebView.clearHistory();
                        }
                        // Syncs cookies after each page so a login survives the process.
                        CookieSyncManager.getInstance().sync();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                });
                mWebView.setWebChromeClient(new FullscreenableChromeClient(getActivity())
                {
                    @Override
                    public void onProgressChanged(WebView webView, int newProgress)
                    {
                        // At 100 the bar resets to 0; whether it shows is left to the page start
                        // and finish callbacks.
                        if (newProgress >= 100)
                        {
                            mLoadProgressBar.setProgress(0);
                        }
                        else
                        {
                            mLoadProgressBar.setProgress(newProgress);
                        }
                        super.onProgressChanged(webView, newProgress);
                    }
                });

                // Scripts in pages can reach JavaScriptInterface under the name "Android".
                mWebView.addJavascriptInterface(new JavaScriptInterface(getActivity(), mWebView), "Android" );
            }
        }

        /**
         * Loads the server's web_url when the use_weblink resource is "true", otherwise the fixed
         * load_url. Then it opens the other navigation methods.
         */
        public void loadFirstWebView(String url)
        {
            final Resources res = getResources();
            // Stored in the activity's static field, which the shown code only writes here.
            useWebLink = res.getString(R.string.use_weblink);
            if ("true".equals(useWebLink))
            {
                mWebView.loadUrl(url);
            }
            else
            {
                String loadUrl = res.getString(R.string.load_url);
                mWebView.loadUrl(loadUrl);
            }
            // Set after the load is requested, not when it finishes, so goHome and reload work at
            // once.
            mIsSuccessPass = true;
        }

        /**
         * Reloads the web_url from the JSON; called after the close popup and skipped before the
         * first load.
         */
        public void goHome()
        {
            if (mIsSuccessPass)
            {
                mWebView.loadUrl(mWebUrl);
            }
        }

        /**
         * Loads the given URL only after the first page has been requested.
         */
        public void loadUrl(String url)
        {
            if (mIsSuccessPass)
            {
                mWebView.loadUrl(url);
            }
        }
        
        public void reload()
        {
            if (mIsSuccessPass)
            {
                mWebView.reload();
            }
        }

        /**
         * Returns true when the back key was used to go back in web history, telling the activity
         * it was handled.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (mWebView != null)
                {
                    if (mWebView.canGoBack())
                    {
                        mWebView.goBack();
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Calls a public no-argument WebView method by name through reflection. A missing method
         * or a failed call is only logged.
         */
        public void callHiddenWebViewMethod(String name)
        {
            if(mWebView != null)
            {
                try
                {
                    // getMethod looks up public methods only, including inherited ones.
                    Method method = WebView.class.getMethod(name);
                    method.invoke(mWebView);
                }
                catch(NoSuchMethodException e)
                {
                    e.printStackTrace();
                }
                catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch(IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch(InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver in onCreate, which runs on both network paths.
        unregisterReceiver(mWebControlReceiver);
        if (ad != null) {
            ad.destroy();
        }
        // A pop-up ad that has finished loading is shown while the activity is being destroyed.
        Interstitial();
        super.onDestroy();
    }

    /**
     * Request state set by showMP4Video before GetMP4UrlTask starts, and read by that task and its
     * result handler.
     */
    String mQualities[];
    String mPlayType;
    String mMovieTitle;
    public static final String WEB_CONTROLS_ACTION = "web_controls_action";
    public static final String WEB_CONTROLS_PERMISSION = "com.sydetia.enfre.permission.WEB_CONTROLS"; // 이 앱(같은 서명)만 보낼 수 있음
    /**
     * Turns a WEB_CONTROLS_ACTION broadcast with extras into a video request. Broadcasts with
     * another action or no extras are ignored.
     */
    private BroadcastReceiver mWebControlReceiver = new BroadcastReceiver() {
        private static final String TAG = "WebControlReceiver";
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check also guards against
            // other intents.
            if(WEB_CONTROLS_ACTION.equals(intent.getAction())) {
                final Bundle bundle = intent.getExtras();
                
                if(bundle != null) {
                    String movie_url = bundle.getString("dm_url");            // 동영상 파일
                    String paramQualities = bundle.getString("dm_qualities"); // 화질 조건
                    String playType = bundle.getString("play_type");          // 비디오 플레이어 종류 (일반, 크롬캐스트)
                    String movieTitle = bundle.getString("dm_title");
                    showMP4Video(movie_url, paramQualities, playType, movieTitle);
                }
            }
        }
    };

    /**
     * Saves the request state, then fetches the video JSON on the thread pool. A second request
     * before the first finishes replaces these fields, and the first task's result then uses the
     * newer play type.
     */
    public void showMP4Video(String _url, String _qualities, String _playType, String _movieTitle)
    {
        // Splits on a literal '|', which must be escaped because split takes a regex: "720|480"
        // gives ["720","480"], tried in that order.
        mQualities = _qualities.split("\\|");
        mPlayType = _playType;
        mMovieTitle = _movieTitle;
        executeTask(new GetMP4UrlTask(), _url);
    }

    /**
     * Opens the address in any app that plays video.
     */
    public void showOnMoviePlayer(String _url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(_url);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType (uri , "video/*");
        getApplicationContext().startActivity(intent);
    }

    /**
     * Sends the address and title to CastPlayerActivity under the extra names it reads.
     */
    public void showOnCastPlayer(String _title, String _url)
    {
        Intent intent = new Intent(this, CastPlayerActivity.class);
        intent.putExtra("CROME_CAST_MOVIE_URL", _url);
        intent.putExtra("CROME_CAST_MOVIE_TITLE", _title);
        startActivity(intent);
    }

    /**
     * Builds the back-key dialog from the close XML. The message is a web page or plain text,
     * links off the main site open a browser, and each button is shown unless its label is "null".
     */
    private void showCloseDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        WebView messageView = new WebView(this);
        WebSettings mWebSettings = messageView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBuiltInZoomControls(false); //확대 버튼
        mWebSettings.setDisplayZoomControls(false); //확대 버튼
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        messageView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links outside main_url open in a browser and the activity closes; links on the
                // main site stay in the dialog's view.
                if (!url.startsWith(MainActivity.this.getResources().getString(R.string.main_url))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        messageView.setWebChromeClient(new WebChromeClient());
        messageView.loadUrl(mCloseDialogMessage);
        if (mCloseDialogMessage.startsWith("http://")) {
            builder.setView(messageView);
        } else {
            builder.setMessage(mCloseDialogMessage);
        }

        builder.setTitle(mCloseDialogTitle);
        builder.create();

        // The literal label "null", in any letter case, from the server hides the button.
        if (!"null".equalsIgnoreCase(mCloseDialogPositiveButtonText))
        {
            builder.setPositiveButton(mCloseDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    // Tracked as an ad click with the target URL before the browser opens and the
                    // activity closes.
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                                       res.getString(R.string.tapjoy_category_closing_dialog_ad_click),
                                       mCloseDialogUrl,
                                       null);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(mCloseDialogUrl));
                    startActivity(intent);
                    finish();
               }
           });
        }

        // The NTEXT label goes on the neutral button, which tracks a finish click and closes the
        // activity.
        if (!"null".equalsIgnoreCase(mCloseDialogNagativeButtonText))
        {
            builder.setNeutralButton(mCloseDialogNagativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                                       res.getString(R.string.tapjoy_category_closing_dialog_finish_click),
                                       null,
                                       null);
                    finish();
                }
            });
        }

        // The CTEXT label goes on the negative button, which only tracks the click; the dialog
        // then closes and the app keeps running.
        if (!"null".equalsIgnoreCase(mCloseDialogCancelButtonText))
        {
            builder.setNegativeButton(mCloseDialogCancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                                       res.getString(R.string.tapjoy_category_closing_dialog_cancel_click),
                                       null,
                                       null);
                }
            });
        }
        // Shown without keeping the dialog, so unlike mPopupDlg it is never cancelled by other
        // code.
        builder.show();
    }

    /**
     * Builds the dialog shown at start-up from the start XML, with the same page-or-text message,
     * link routing and "null" label rule as the close dialog.
     */
    private void showStartDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WebView messageView = new WebView(this);
        WebSettings mWebSettings = messageView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBuiltInZoomControls(false); //확대 버튼
        mWebSettings.setDisplayZoomControls(false); //확대 버튼
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        messageView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(MainActivity.this.getResources().getString(R.string.main_url))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        
        messageView.setWebChromeClient(new WebChromeClient());
        messageView.loadUrl(mStartDialogMessage);
        if (mStartDialogMessage.startsWith("http://")) {
            builder.setView(messageView);
        } else {
            builder.setMessage(mStartDialogMessage);
        }

        builder.setTitle(mStartDialogTitle);
        builder.create();

        // Its click opens mStartDialogUrl in a browser and closes the activity.
        if (!"null".equalsIgnoreCase(mStartDialogPositiveButtonText))
        {
            builder.setPositiveButton(mStartDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                                       res.getString(R.string.tapjoy_category_closing_dialog_ad_click),
                                       mCloseDialogUrl,
                                       null);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(mStartDialogUrl));
                    startActivity(intent);
                    finish();
                }
            });
        }

        // Neutral button: tracks a finish click and closes the activity.
        if (!"null".equalsIgnoreCase(mStartDialogNagativeButtonText))
        {
            builder.setNeutralButton(mStartDialogNagativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                            res.getString(R.string.tapjoy_category_closing_dialog_finish_click),
                            null,
                            null);
                    finish();
                }
            });
        }

        // Negative button: only tracks; the dialog closes and the app keeps running.
        if (!"null".equalsIgnoreCase(mStartDialogCancelButtonText))
        {
            builder.setNegativeButton(mStartDialogCancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Resources res = MainActivity.this.getResources();
                    trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title),
                            res.getString(R.string.tapjoy_category_closing_dialog_cancel_click),
                            null,
                            null);
                }
            });
        }
        builder.show();
    }

    /**
     * Reads the start-dialog XML and shows the dialog once parsing ends, if USE was "true".
     */
    private class GetStartDialogXMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Clears the flag and texts before parsing so an earlier run can't show stale content.
            mIsUsingStartDialog = false;
            mStartDialogTitle = null;
            mStartDialogMessage = null;
            mStartDialogPositiveButtonText = null;
            mStartDialogNagativeButtonText = null;
            mStartDialogCancelButtonText = null;
            mIsAlreadyInstalled = false;

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "fail";
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                InputStream in = conn.getInputStream();
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(in, "UTF-8");
                int parserEvent = parser.getEventType();
                String tag;

                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();

                            // A USE value other than "true" ends parsing with "pass"; elements
                            // after it are not read.
                            if (tag.equals("USE")) {
                                if ("true".equalsIgnoreCase(parser.nextText())) {
                                    mIsUsingStartDialog = true;
                                } else {
                                    mIsUsingStartDialog = false;
                                    in.close();
                                    return "pass";
                                }
                            } else if (tag.equals("TITLE")) {
                                mStartDialogTitle = parser.nextText();
                            } else if (tag.equals("MSG")) {
                                mStartDialogMessage = parser.nextText();
                            } else if (tag.equals("YTEXT")) {
                                mStartDialogPositiveButtonText = parser.nextText();
                            } else if (tag.equals("NTEXT")) {
                                mStartDialogNagativeButtonText = parser.nextText();
                            } else if (tag.equals("CTEXT")) {
                                mStartDialogCancelButtonText = parser.nextText();
                            } else if (tag.equals("URL")) {
                                // Values are kept in the order found; a repeated element
                                // overwrites the earlier one.
                                mStartDialogUrl = parser.nextText();
                            } else if (tag.equals("PACKAGE")) {
                                mStartDialogPackageName = parser.nextText();
                            }
                            // Elements with other names are skipped.
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        default:
                            break;
                    }
                    parserEvent = parser.next();
                }
                in.close();
            } catch (XmlPullParserException e) {
            } catch (NumberFormatException nfe) {
            } catch (IOException e) {
            }
            // Stays "fail" even after a full parse; only a false USE returns "pass". onPostExecute
            // therefore relies on the flag.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog shows when USE was "true", even if a later network or parse error cut the
            // document short.
            if (!"pass".equalsIgnoreCase(result) && mIsUsingStartDialog)
            {
                showStartDialog();
                getPackageInfo();
            }
        }
    }

    /**
     * Scans every installed package and sets mIsAlreadyInstalled when one matches
     * mCloseDialogPackageName, ignoring case. It never sets the flag back to false; the dialog
     * tasks do that when they start.
     */
    private void getPackageInfo()
    {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for(int i = 0; i < list.size(); i++)
        {
            PackageInfo info = list.get(i);
            // With no PACKAGE parsed the name is null, equalsIgnoreCase returns false, and the
            // flag stays false.
            if(info.packageName.equalsIgnoreCase(mCloseDialogPackageName))
            {
                mIsAlreadyInstalled = true;
            }
        }
    }

    /**
     * Reads the close-dialog XML that onKeyDown uses; it shows nothing itself.
     */
    private class GetCloseDialogXMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Reset before parsing so the back key falls back to the double-press rule until fresh
            // values arrive.
            mIsUsingCloseDialog = false;
            mCloseDialogTitle = null;
            mCloseDialogMessage = null;
            mCloseDialogPositiveButtonText = null;
            mCloseDialogNagativeButtonText = null;
            mCloseDialogCancelButtonText = null;
            mIsAlreadyInstalled = false;

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "fail";
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                InputStream in = conn.getInputStream();
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(in, "UTF-8");
                int parserEvent = parser.getEventType();
                String tag;

                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();

                            if (tag.equals("USE")) {
                                if ("true".equalsIgnoreCase(parser.nextText())) {
                                    mIsUsingCloseDialog = true;
                                } else {
                                    mIsUsingCloseDialog = false;
                                    in.close();
                                    return "pass";
                                }
                            } else if (tag.equals("TITLE")) {
                                mCloseDialogTitle = parser.nextText();
                            } else if (tag.equals("MSG")) {
                                mCloseDialogMessage = parser.nextText();
                            } else if (tag.equals("YTEXT")) {
                                mCloseDialogPositiveButtonText = parser.nextText();
                            } else if (tag.equals("NTEXT")) {
                                mCloseDialogNagativeButtonText = parser.nextText();
                            } else if (tag.equals("CTEXT")) {
                                mCloseDialogCancelButtonText = parser.nextText();
                            } else if (tag.equals("URL")) {
                                mCloseDialogUrl = parser.nextText();
                            } else if (tag.equals("PACKAGE")) {
                                // The package named here is the one getPackageInfo looks for.
                                mCloseDialogPackageName = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        default:
                            break;
                    }
                    parserEvent = parser.next();
                }
                in.close();
            } catch (XmlPullParserException e) {
            } catch (NumberFormatException nfe) {
            } catch (IOException e) {
            }
            // As with the start task, "pass" is returned only for a USE that is not "true"; every
            // other path returns "fail".
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The installed-package scan runs for every result except "pass", including network
            // failures.
            if (!"pass".equalsIgnoreCase(result))
            {
                getPackageInfo();
            }
        }
    }
}
