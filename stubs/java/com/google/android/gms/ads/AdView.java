/*
 * Stand-in for AdMob's banner AdView (Google Mobile Ads SDK, served by no registry here):
 * a plain View that a layout can hold; it logs what it is asked and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}
