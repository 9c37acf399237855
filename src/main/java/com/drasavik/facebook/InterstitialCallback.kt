/*
 * Lets callers of InterstitialAds.show() resume their flow in one place.
 */
package com.drasavik.facebook

/**
 * Told when an interstitial has closed, or at once when none was shown.
 */
interface InterstitialCallback {
    fun onComplete()
}
