/*
 * Full-screen dialog that shows a cached native ad and closes after three seconds or when the
 * close button is tapped. onAttach loads the shared preferences, then onViewCreated stamps the
 * open time, binds the ad and starts the countdown. onDestroyView cancels that countdown. Every
 * dismissal reaches onDismiss, which runs dismissCallback.
 */
package com.drasavik.facebook.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.drasavik.facebook.NativeAds
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.c.NativeAdBinder
import timber.log.Timber
import fb.videodownloader.downloadvideos.facebook.R

class FullscreenAdDialog : DialogFragment() {

    /**
     * Set by the host before showing; it runs on each dismissal, before the superclass handling.
     */
    var dismissCallback: () -> Unit = {}

    private var prefs: SharedPreferences? = null
    /**
     * Assigned only in onViewCreated and cancelled in onDestroyView.
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Requires a hosting activity; the !! throws otherwise.
        prefs = activity!!.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("onCreateView")
        val mView = inflater.inflate(R.layout.activity_fullscreen_banner_ad, container, false)
        activity?.let {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            firebaseAnalytics.setCurrentScreen(it, "FullscreenAdDialog", null)
        }
        return mView
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Runs in onStart, once the dialog window exists, so that the window fills the screen.
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        // prefs is null only if onAttach has not run, in which case no time is stored.
        prefs?.edit {
            putLong("last_time_interstitial_opened", System.currentTimeMillis())
        }

        // The cast throws if the stored ad is null or not an UnifiedNativeAd.
        val mNativeAd = NativeAds.getInstance().getNativeAd().get() as UnifiedNativeAd
        val mNativeAdView = view.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
        NativeAdBinder.bindAd(mNativeAd, mNativeAdView)

        // Three seconds in one-second ticks; the label truncates, so 2999 ms shows 2s, and
        // onFinish then dismisses.
        countDownTimer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                // dismiss after the state is saved would throw, so the dialog is left open in that
                // case.
                if (!isStateSaved) {
                    dismiss()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // requireView throws once the view is gone; cancelling in onDestroyView keeps
                // ticks from reaching that point.
                val tvCountdown = requireView().findViewById<TextView>(R.id.tv_auto_close)
                tvCountdown.text = "${millisUntilFinished / 1000}s"
            }
        }
        countDownTimer.start()

        val btnClose = view.findViewById<ImageButton>(R.id.btnClose)
        btnClose.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        countDownTimer.cancel()
        super.onDestroyView()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        // Runs for the timer, the close button and any other dismissal alike.
        dismissCallback()
        super.onDismiss(dialogInterface)
    }

}
