/*
 * Robolectric tests of how HomeActivity orders its ads around the clipboard check on start and
 * resume, with remote-config values and preferences set through AppTest helpers. Interstitial
 * displays are counted by log entries under the InterstitialAd tag, so each count is a running
 * total for the test. Together the tests show that the interstitial or the fullscreen native ad
 * comes before DownloadOptionBottomSheet. They also show that full_screen_ad_interval holds later
 * ads back, and that the second native ad appears in the exit sheet.
 */
package com.drasavik.facebook

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.drasavik.facebook.ui.FullscreenAdDialog
import com.drasavik.facebook.ui.bottomsheet.ExitAppSheet
import com.drasavik.facebook.ui.home.HomeActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import fb.videodownloader.downloadvideos.facebook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {

    /**
     * Every log entry under this tag since the test began counts as one interstitial shown.
     */
    private fun interstitialsShown() = ShadowLog.getLogsForTag("InterstitialAd").size

    @Test
    fun interstitialShowsAtStartWhenResumeAdsAreOffThenNotOnADownloadWithinTheInterval() {
        remoteConfig("full_screen_ad_interval" to 60L)
        val controller = launchHome()
        assertEquals(1, interstitialsShown())
        copyLink(controller, "https://www.facebook.com/watch/?v=55")
        controller.pause().resume()
        idleMain()
        // Confirms an ad is ready, so the unchanged count below comes from the 60-second interval
        // and not from a missing ad.
        assertTrue(InterstitialAds.getInstance().isLoaded())
        downloadSheet(controller)!!.requireView().findViewById<View>(R.id.btnSD).performClick()
        assertEquals(1, interstitialsShown())
    }

    @Test
    fun resumeShowsTheInterstitialThenChecksTheClipboardButSkipsTheFirstResumeWhileRatingIsDue() {
        remoteConfig("show_fullscreen_ad_on_resume" to true)
        // RateDialog.shouldShow needs open_times >= 3 and downloads_count >= 2, so these values
        // sit one opening short of the prompt.
        prefs().edit().putLong("open_times", 2).putLong("downloads_count", 2).apply()
        val controller = launchHome()
        assertEquals(0, interstitialsShown())
        copyLink(controller, "https://www.facebook.com/watch/?v=55")
        controller.pause().resume()
        idleMain()
        assertEquals(1, interstitialsShown())
        assertEquals("55", downloadSheet(controller)!!.videoId)
    }

    @Test
    fun fullscreenNativeAdCountsDownClosesChecksTheClipboardAndHoldsOffTheNextForTheInterval() {
        remoteConfig("show_fullscreen_ad_on_resume" to true, "show_fullscreen_native_ad" to true, "full_screen_ad_interval" to 60L)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val dialogShown = { controller.get().supportFragmentManager.findFragmentByTag("FullscreenAdDialogFragment") as FullscreenAdDialog? }
        copyLink(controller, "https://www.facebook.com/watch/?v=55")
        idleMain()
        val dialog = dialogShown()!!
        val view = dialog.requireView()
        assertEquals("Test Ad", view.findViewById<TextView>(R.id.inAppPromoteHeadline).text)
        idleMain(1000)
        assertEquals("1s", view.findViewById<TextView>(R.id.tv_auto_close).text)
        // The clipboard is read only after the dialog closes, so there is no sheet yet.
        assertNull(downloadSheet(controller))
        // 2.1 more seconds run past the countdown, so the dialog is leaving and the sheet for 55
        // has opened.
        idleMain(2100)
        assertTrue(dialog.isRemoving || !dialog.isAdded)
        assertEquals("55", downloadSheet(controller)!!.videoId)

        InterstitialAds.init(RuntimeEnvironment.getApplication())
        controller.pause().resume()
        idleMain()
        // This resume falls inside the 60-second interval, so no second fullscreen ad appears.
        assertNull(dialogShown())
    }

    @Test
    fun downloadSheetShowsTheNativeAdAndExpands() {
        remoteConfig("show_native_ads" to true)
        val controller = launchHome()
        copyLink(controller, "https://www.facebook.com/watch/?v=55")
        controller.pause().resume()
        idleMain(100)
        val sheet = downloadSheet(controller)!!
        val container = sheet.requireView().findViewById<FrameLayout>(R.id.native_ad_container)
        assertEquals("Test Ad", container.findViewById<TextView>(R.id.inAppPromoteHeadline).text)
        val bottomSheet = sheet.dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        // The sheet opens fully expanded rather than in BottomSheetBehavior's default collapsed
        // state.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).state)
    }

    @Test
    fun backOpensTheExitSheetWithTheSecondAdAndItsExitFinishes() {
        val activity = launchHome().get()
        activity.onBackPressed()
        idleMain(600)
        val sheet = activity.supportFragmentManager.findFragmentByTag("ExitAppDialogFragment") as ExitAppSheet
        val view = sheet.requireView()
        // Checks only that the second ad's headline view was inflated into the container.
        assertNotNull(view.findViewById<FrameLayout>(R.id.native_ad_container).findViewById<TextView>(R.id.inAppPromoteHeadline))
        view.findViewById<android.view.View>(R.id.btnExit).performClick()
        // Exit finishes the whole activity, not just the sheet.
        assertTrue(activity.isFinishing)
    }
}
