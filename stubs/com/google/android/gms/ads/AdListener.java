// Stand-in for the Google Mobile Ads SDK's AdListener (see InterstitialAd): no ad ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
