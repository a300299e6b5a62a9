/*
 * Stand-in for AdMob's AdRequest (Google Mobile Ads SDK, served by no registry here):
 * only the members that MainActivity calls. It asks no ad server.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
