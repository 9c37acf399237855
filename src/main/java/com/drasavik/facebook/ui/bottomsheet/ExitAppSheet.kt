/*
 * Shows a sheet with an exit button. For a free account whose second native ad is already loaded,
 * it also inserts that ad and then expands the sheet. onCreateView inflates the layout,
 * onViewCreated adds the ad and wires the button, and onDestroy cancels the job so the delayed
 * expand cannot outlive the fragment. The caller sets onExitAction before showing the sheet.
 */
package com.drasavik.facebook.ui.bottomsheet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.drasavik.facebook.R.id as Id
import com.drasavik.facebook.NativeAds
import com.drasavik.facebook.c.NativeAdBinder
import com.drasavik.facebook.ui.util.isFreeAccount
import fb.videodownloader.downloadvideos.facebook.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExitAppSheet :BaseBottomSheetDialog() {
    /**
     * Parent of every coroutine in scope, so one cancel in onDestroy stops a pending expand.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Defaults to a no-op, so tapping exit without a caller-set action only dismisses.
     */
    var onExitAction : ()->Unit = {}


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_exit_app, container, false)
    }


    @SuppressLint("InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three must hold. Otherwise the container keeps its layout content and only the exit
        // button is wired.
        if(isFreeAccount(requireContext()) && NativeAds.getInstance().getSecondAds().value != null && activity != null){
            // Inflated with no parent, which the lint suppression above covers; it is added to the
            // container below.
            val cardView =
                LayoutInflater.from(context).inflate(R.layout.unified_native_advanced_ad, null) as CardView
            val adView = cardView.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
            NativeAdBinder.bindAd(NativeAds.getInstance().getSecondAds().value, adView)
            // Clearing first keeps a recreated view from stacking a second ad card.
            view.findViewById<FrameLayout>(Id.native_ad_container).removeAllViews()
            view.findViewById<FrameLayout>(Id.native_ad_container).addView(cardView)
            // Expand the sheet once the ad has been laid out
            scope.launch {
                // Waits 500 ms so the ad has been measured before the sheet height is changed.
                delay(500)
                // The dialog may already be gone after the delay, so a missing frame just skips
                // the expand.
                val bottomSheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                if(bottomSheet != null){
                    val behavior: BottomSheetBehavior<FrameLayout> = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

        }
        view.findViewById<Button>(Id.btnExit).setOnClickListener {
            // The sheet is dismissed before the caller's action runs.
            dismiss()
            onExitAction()
        }

    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
