/*
 * Loads a Google Mobile Ads native ad when the Remote Config flag show_native_ads is true, then
 * renders it inside a caller-supplied FrameLayout. loadAd configures and starts the AdLoader. When
 * the ad arrives, its callback inflates the card layout, hands the UnifiedNativeAd to bindAd,
 * swaps the card into the container and only then notifies the caller. bindAd maps each ad asset
 * to its view and registers the ad with the view last. Load failures and impressions are only
 * logged.
 */
package com.drasavik.facebook.c

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import fb.videodownloader.downloadvideos.facebook.R
import timber.log.Timber

class NativeAdBinder {

    companion object Binder {

        /**
         * layout may be null: the ad is still requested, but a delivered ad is then dropped.
         * onAdLoaded runs only after the card is in the container, and smallView is passed through
         * to bindAd.
         */
        fun loadAd(
            context: Context, layout: FrameLayout?,
            onAdLoaded: () -> Unit = {},
            smallView: Boolean = false
        ) {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val isShowAd = firebaseRemoteConfig.getBoolean("show_native_ads")
            // When the active Remote Config value is false, nothing is requested and onAdLoaded
            // never fires.
            if (!isShowAd) return
            val adId = context.getString(R.string.native_ad_id)
            val builder = AdLoader.Builder(context, adId)
                .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                    if (layout == null) return@forUnifiedNativeAd
                    val adView = LayoutInflater.from(context)
                        .inflate(R.layout.unified_native_advanced_ad, null) as CardView
                    val unifiedAdView =
                        adView.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
                    bindAd(ad, unifiedAdView, smallView)
                    // Clearing the container first keeps exactly one card in it when loadAd runs
                    // again for the same layout.
                    layout.removeAllViews()
                    layout.addView(adView)
                    onAdLoaded()
                }
            // Video creatives start muted. The listener below only logs, so a failed load leaves
            // the container's earlier content as it was.
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            val adOptions =
                NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
            builder.withNativeAdOptions(adOptions)
            builder.withAdListener(object : AdListener() {
                override fun onAdImpression() {
                    super.onAdImpression()
                    Timber.d("onAdImpression")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Timber.d("onAdFailedToLoad Native Advanced: $errorCode")
                }
            }).build()
                .loadAd(AdRequest.Builder().addTestDevice("3CC2D11BDFC3A2CD389C78F275672BDA").build())
        }

        fun bindAd(nativeAd: UnifiedNativeAd?, adView: UnifiedNativeAdView, smallView: Boolean = false) {
            // A null ad leaves the view untouched and unregistered.
            if (nativeAd == null) return
            val mediaView = adView.findViewById<MediaView>(R.id.ad_media)

            // The small variant collapses the media view and never registers it, so only the text,
            // icon, rating and advertiser assets appear.
            if (smallView) {
                mediaView.visibility = View.GONE
            } else {
                adView.mediaView = mediaView
            }

            // Asset views are registered before setNativeAd is called at the end, so the SDK can
            // attach click and impression handling to them.
            adView.headlineView = adView.findViewById(R.id.inAppPromoteHeadline)
            adView.bodyView = adView.findViewById(R.id.inAppPromoteBody)
            adView.callToActionView = adView.findViewById(R.id.inAppPromoteButton)
            adView.iconView = adView.findViewById(R.id.inAppPromoteIcon)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

            (adView.headlineView as TextView).text = nativeAd.headline
            (adView.bodyView as TextView).text = nativeAd.body
            (adView.callToActionView as Button).text = nativeAd.callToAction

            // Optional assets are hidden when the ad does not provide them.
            if (nativeAd.icon == null) {
                // A missing icon collapses with GONE, whereas a missing rating or advertiser below
                // uses INVISIBLE and keeps its space in the layout.
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
                adView.iconView.visibility = View.VISIBLE
            }

            if (nativeAd.starRating == null) {
                adView.starRatingView.visibility = View.INVISIBLE
            } else {
                (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }
            if (nativeAd.advertiser == null) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }

            adView.visibility = View.VISIBLE
            adView.setNativeAd(nativeAd)
        }

    }

}
