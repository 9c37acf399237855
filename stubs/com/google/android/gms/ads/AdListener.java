// Stand-in for the Mobile Ads SDK, which no registry here serves: ad event callbacks, all empty by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}

    public void onAdImpression() {}
}
