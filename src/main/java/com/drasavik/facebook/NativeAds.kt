/*
 * Process-wide holder that starts two separate native ad loads on the same ad unit. Each result is
 * published through its own LiveData, so a screen can observe it or read the current value once. A
 * slot changes only when its load delivers an ad.
 */
package com.drasavik.facebook

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import fb.videodownloader.downloadvideos.facebook.R
import java.lang.ref.WeakReference

/**
 * Holds two loaded native ads: the first for FullscreenAdDialog, the second for ExitAppSheet.
 * Each stays null until its ad has loaded.
 */
class NativeAds private constructor() {
    private val firstAds = MutableLiveData<UnifiedNativeAd>()
    private val secondAds = MutableLiveData<UnifiedNativeAd>()

    fun getFirstAds(): LiveData<UnifiedNativeAd> = firstAds

    fun getSecondAds(): LiveData<UnifiedNativeAd> = secondAds

    /**
     * The ad FullscreenAdDialog binds: the first one.
     */
    fun getNativeAd(): WeakReference<UnifiedNativeAd?> = WeakReference(firstAds.value)

    fun load(context: Context) {
        load(context, firstAds)
        load(context, secondAds)
    }

    private fun load(context: Context, target: MutableLiveData<UnifiedNativeAd>) {
        AdLoader.Builder(context, context.getString(R.string.native_ad_id))
            .forUnifiedNativeAd { ad -> target.value = ad }
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    companion object {
        /**
         * Created when the class loads, so getInstance needs no prior setup, unlike
         * InterstitialAds.
         */
        private val INSTANCE = NativeAds()

        fun getInstance(): NativeAds = INSTANCE
    }
}
