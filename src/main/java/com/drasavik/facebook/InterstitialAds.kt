package com.drasavik.facebook

import android.content.Context
import com.drasavik.facebook.ui.util.isFreeAccount
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import fb.videodownloader.downloadvideos.facebook.R

/**
 * The interstitial ad shown to free accounts. The next one is loaded as soon as one closes.
 */
class InterstitialAds private constructor(private val context: Context) {
    private val interstitialAd = InterstitialAd(context)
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
     * Shows the loaded ad to a free account; callback.onComplete() runs once it closes, or at once
     * when nothing is shown.
     */
    fun show(force: Boolean, callback: InterstitialCallback?) {
        if (isFreeAccount(context) && interstitialAd.isLoaded) {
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
