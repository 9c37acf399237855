/*
 * Checks what the home screen does on its own and through its menus: the delayed pager setup, the
 * Facebook tab's web view and stored cookie, the download sheet opened by a copied link, the
 * drawer items, and the options menu. Each test starts the activity through AppTest's helpers. It
 * then reads shared preferences, started intents, dialogs and the FirebaseAnalytics log lines that
 * analyticsEvents collects.
 */
package com.drasavik.facebook

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.drasavik.facebook.ui.home.HomeActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import fb.videodownloader.downloadvideos.facebook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    @Test
    fun startShowsTabsAndAttachesThePagerAfter300ms() {
        // Runs tasks left queued before the activity exists, so the 300 ms below counts from setup
        // alone.
        idleMain()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // Right after setup the pager has no adapter; it is attached only after 300 ms of looper
        // time, when the progress bar is also hidden.
        assertNull(pager.adapter)
        idleMain(300)
        assertNotNull(pager.adapter)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar2).visibility)
        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Facebook", "Download"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // open_times counts launches in shared preferences, so one setup in a fresh app makes it
        // 1.
        assertEquals(1L, prefs().getLong("open_times", 0))
    }

    @Test
    fun facebookTabLoadsTheSiteAndStoresItsCookie() {
        val activity = launchHome().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The web view is pointed at the mobile site at start, as the shadow's last loaded URL
        // shows.
        assertEquals("https://m.facebook.com", shadowOf(webView).lastLoadedUrl)
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=42")
        // Robolectric never loads the page, so onPageFinished is called on the client by hand; the
        // client then copies the cookie for that URL into the cookie preference.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://m.facebook.com")
        assertEquals("c_user=42", prefs().getString("cookie", null))
    }

    @Test
    fun copiedVideoLinkOpensTheDownloadSheetForItsId() {
        val controller = launchHome()
        // The sheet's videoId is taken from the link's v= parameter, so 1234567890 must reach it
        // unchanged.
        copyLink(controller, "https://www.facebook.com/watch/?v=1234567890")
        controller.pause().resume()
        idleMain()
        val sheet = downloadSheet(controller)!!
        assertEquals("1234567890", sheet.videoId)
        assertTrue(sheet.dialog!!.isShowing)
    }

    @Test
    fun menuButtonOpensTheDrawerWhoseItemsOpenTheirLinksLogTheirEventsAndCloseTheDrawer() {
        val activity = launchHome().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // The drawer slides while the window draws, which Robolectric does only when asked.
        val slideDrawer = { idleMain(1000); activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); idleMain() }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        slideDrawer()
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START))
        // Each drawer item must start a view intent, log an event named for it, and close the
        // drawer, which again needs the slide drawn before isDrawerOpen turns false.
        menu.performIdentifierAction(R.id.menu_radio, 0)
        val radio = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, radio.action)
        assertTrue(radio.dataString!!.contains("id=com.radio.simple.free"))
        assertTrue(analyticsEvents().any { it.startsWith("logEvent: radio") })
        slideDrawer()
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START))

        menu.performIdentifierAction(R.id.menu_rate_us, 0)
        // Rate us opens the store page for the app's own package id.
        assertEquals("market://details?id=fb.videodownloader.downloadvideos.facebook", shadowOf(activity).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.menu_translate, 0)
        // For translate, the test only checks that some activity is started.
        assertNotNull(shadowOf(activity).nextStartedActivity)
        assertTrue(analyticsEvents().any { it.startsWith("logEvent: translate_our_app") })
        menu.performIdentifierAction(R.id.menu_help, 0)
        // Help shows a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun optionsMenuOffersTheInstagramSaver() {
        val activity = launchHome().get()
        // The item first asks through a MaterialDialog; only its positive button starts the store
        // intent and logs the event.
        shadowOf(activity).clickMenuItem(R.id.menu_instagram)
        val dialog = ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog
        dialog.findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.contains("id=com.instasaver.fast.downloader"))
        assertTrue(analyticsEvents().any { it.startsWith("logEvent: instasaver") })
    }
}
