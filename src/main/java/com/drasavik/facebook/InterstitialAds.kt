/*
 * Keeps one process-wide interstitial that is reloaded after every close: the constructor starts
 * the first load, and each close runs the pending callback, clears it and requests the next ad.
 * show() displays only for a free account, only with an ad loaded and, unless forced, only after a
 * remote-config interval counted from a time stored in the app preferences. Otherwise the callback
 * runs at once, so callers always continue through onComplete.
 */
package com.drasavik.facebook

import android.content.Context
import androidx.core.content.edit
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.util.isFreeAccount
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import fb.videodownloader.downloadvideos.facebook.R

/**
 * The interstitial ad shown to free accounts. The next one is loaded as soon as one closes.
 */
class InterstitialAds private constructor(private val context: Context) {
    private val interstitialAd = InterstitialAd(context)
    /**
     * Set only when show() actually displays; cleared on close so a later close cannot notify the
     * same caller twice.
     */
    private var callback: InterstitialCallback? = null

    init {
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_id))
        interstitialAd.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                callback?.onComplete()
                callback = null
                interstitialAd.loadAd(AdRequest.Builder().build())
            }
        })
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun isLoaded(): Boolean = interstitialAd.isLoaded

    /**
     * Shows the loaded ad to a free account, unless [force] is off and fewer than
     * "full_screen_ad_interval" seconds have passed since the last one opened; callback.onComplete()
     * runs once it closes, or at once when nothing is shown.
     */
    fun show(force: Boolean, callback: InterstitialCallback?) {
        val prefs = context.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)
        // Seconds since the last display; with no stored time the base is 0, so the first ad is
        // never too soon. An ad shown 45 s ago with an interval of 60 gives 45 < 60, which is too
        // soon.
        val elapsed = (System.currentTimeMillis() - prefs.getLong("last_time_interstitial_opened", 0)) / 1000
        val tooSoon = !force && elapsed < FirebaseRemoteConfig.getInstance().getLong("full_screen_ad_interval")
        if (isFreeAccount(context) && interstitialAd.isLoaded && !tooSoon) {
            // Stamped when the ad opens, so the interval runs from opening, not from closing.
            prefs.edit { putLong("last_time_interstitial_opened", System.currentTimeMillis()) }
            this.callback = callback
            interstitialAd.show()
        } else {
            callback?.onComplete()
        }
    }

    companion object {
        private var instance: InterstitialAds? = null

        fun init(context: Context) {
            instance = InterstitialAds(context.applicationContext)
        }

        fun getInstance(): InterstitialAds = instance!!
    }
}
