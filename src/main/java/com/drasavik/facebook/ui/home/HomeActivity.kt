/*
 * Runs the main home screen: a two-page pager with tabs, a navigation drawer of outbound links, an
 * options menu for removing ads, and a promotion banner driven by a remote campaign config.
 * onCreate builds the views, attaches the pager adapter after a short delay, and starts watching
 * the downloading state to badge the second tab. Each onResume decides between an interstitial ad,
 * a fullscreen native ad or nothing, and then checks the clipboard for a link to hand to the view
 * model. onBillingReady parses the campaign, which later drives the menu and the banner.
 */
package com.drasavik.facebook.ui.home

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.app.ShareCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.InterstitialAds
import com.drasavik.facebook.InterstitialCallback
import com.drasavik.facebook.NativeAds
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.CenteredImageSpan
import com.drasavik.facebook.ui.FullscreenAdDialog
import com.drasavik.facebook.ui.bottomsheet.ExitAppSheet
import com.drasavik.facebook.ui.bottomsheet.SaleOffSheet
import com.drasavik.facebook.ui.rating.RateDialog
import com.drasavik.facebook.ui.util.isFreeAccount
import com.drasavik.facebook.b.CampaignInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import fb.videodownloader.downloadvideos.facebook.R
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.util.concurrent.TimeUnit

class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

  private val viewModel by viewModel<HomeViewModel>()
  private lateinit var pagerAdapter: HomePagerAdapter
  private lateinit var firebaseAnalytics: FirebaseAnalytics
  private lateinit var sharedPref: SharedPreferences
  /**
   * When true, the next qualifying onResume skips showing an ad; it is set from
   * RateDialog.shouldShow in onCreate and cleared on first use.
   */
  private var firstResume = true
  /**
   * Looked up once in onCreate; while null, checkClipboard does nothing.
   */
  private var clipboardManager: ClipboardManager? = null
  /**
   * Stays null until onBillingReady finds a non-empty campaign config; while null, the remove-ad
   * item goes straight to purchase.
   */
  private var promoOffer: CampaignInfo? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)
    setSupportActionBar(toolbar)

    pagerAdapter = HomePagerAdapter(this, supportFragmentManager)

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    toolbar.title = ""

    supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    toolbar.setNavigationOnClickListener {
      drawerLayout.openDrawer(GravityCompat.START)
    }

    navigationView.setNavigationItemSelectedListener(this)

    // Keeps up to two pages on each side of the current one alive instead of destroying them.
    viewpager.offscreenPageLimit = 2
    viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
      ) {
      }

      override fun onPageSelected(position: Int) {
        // Selecting the second tab resets its text to the plain label, which drops any badge span
        // set by the downloading observer.
        if(position == 1) {
          tablayout.getTabAt(1)?.setText(R.string.download)
        }
      }
    })

    promotionView.setOnClickListener {
      showSaleOffDialog()
    }

    btnClosePromotion.setOnClickListener {
      hidePromotion()
    }


    tablayout.setupWithViewPager(viewpager)

    // The adapter is attached 300 ms after creation and the downloading observer 500 ms after
    // that, so the badge logic never runs before the tab exists.
    scope.launch {
      delay(300)

      viewpager.adapter = pagerAdapter
      progressBar2.visibility = View.GONE

      delay(500)

      viewModel.getDownloading().observe(
        this@HomeActivity,
        Observer { downloading ->
          tablayout.getTabAt(1)?.let { tab ->
            val str = "   ${getString(R.string.download)}"
            val ss = SpannableString(str)
            if (downloading) {
              val badge = ContextCompat.getDrawable(this@HomeActivity, R.drawable.red_badge)
                  ?.apply {
                    // Bounds are in pixels, so the badge is 20 by 20 pixels whatever the screen
                    // density.
                    setBounds(0, 0, 20, 20)
                  }
              ss.setSpan(
                  CenteredImageSpan(badge!!),
                  0,
                  1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
              )
              tab.text = ss
            } else {
              tab.setText(R.string.download)
            }
          }
        }
      )
    }

    firebaseAnalytics.setCurrentScreen(this, "HomeActivity", null)

    // With the remote flag off, one interstitial is requested at creation; with it on, onResume
    // handles ads instead.
    if (!FirebaseRemoteConfig.getInstance()
            .getBoolean("show_fullscreen_ad_on_resume")
    ) {
      InterstitialAds.getInstance().show(false, null)
    }

    sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
    // Counts launches: a missing key reads as 0, so the first launch stores 1.
    val openTimes = sharedPref.getLong("open_times", 0L) + 1
    sharedPref.edit {
      putLong("open_times", openTimes)
    }

    firstResume = RateDialog.shouldShow(this)

    clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_home, menu)
    // The remove-ad item is shown only while isFreeUser is true.
    menu!!.findItem(R.id.menu_remove_ad).isVisible = isFreeUser
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item!!.itemId) {
      R.id.menu_remove_ad -> {
        // An active, unexpired campaign opens the sale sheet; an expired or absent one starts the
        // purchase directly.
        promoOffer?.let {
          if (!it.isExpired()) {
            showSaleOffDialog()
          } else {
            purchaseRemoveAd()
          }
        } ?: purchaseRemoveAd()
      }
      R.id.menu_instagram -> {
        MaterialDialog(this).show {
          title(R.string.instasaver)
          message(R.string.instagram_saver_dialog_promote)
          positiveButton(R.string.install)
          negativeButton(R.string.cancel)
          positiveButton {
            launchUrl("https://play.google.com/store/apps/details?id=com.instasaver.fast.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
            FirebaseAnalytics.getInstance(this@HomeActivity)
                .logEvent("instasaver", null)
          }
        }
      }
    }
    return super.onOptionsItemSelected(item)
  }

  private fun showSaleOffDialog() {
    // Copies to locals so the null checks hold for the values used below; if any price detail is
    // null or the campaign has expired, nothing is shown.
    val discount = promoOffer
    val originalPrice = originalPriceDetails
    val realPrice = removeAdDetails
    if (discount != null
        && !discount.isExpired()
        && originalPrice != null
        && realPrice != null
    ) {
      val fragment = SaleOffSheet()
      fragment.show(supportFragmentManager, "SaleOffFragment")
      fragment.originalPrice = originalPrice.priceText
      fragment.realPrice = realPrice.priceText
      fragment.discountInfo = discount
      fragment.onBuyAction = { purchaseRemoveAd() }
    }
  }

  private fun hidePromotion() {
    promotionView.visibility = View.GONE
    sharedPref.edit {
      // onBillingReady reads this time to keep the banner hidden for 30 minutes.
      putLong("hided_promotion_time", System.currentTimeMillis())
    }
  }

  override fun onResume() {
    super.onResume()
    // Paid accounts, or a disabled remote flag, skip ads entirely and go straight to the clipboard
    // check.
    if (isFreeAccount(this)
        && FirebaseRemoteConfig.getInstance()
            .getBoolean("show_fullscreen_ad_on_resume")
    ) {
      if (InterstitialAds.getInstance().isLoaded()) {
        // A loaded interstitial on the first resume is not shown; the clipboard is checked at
        // once, and on later resumes only after the ad completes.
        if (firstResume) {
          firstResume = false
          checkClipboard()
        } else {
          InterstitialAds.getInstance().show(
              false,
              object : InterstitialCallback {

                override fun onComplete() {
                  checkClipboard()
                }
              }
          )
        }
      } else {
        // With neither a loaded interstitial nor the native flag set, this resume performs no
        // clipboard check.
        if (FirebaseRemoteConfig.getInstance().getBoolean(
                "show_fullscreen_native_ad"
            )
        ) {
          // The observer is removed in onPause, so each resume registers a fresh one; it can fire
          // again for every new emission while the activity stays resumed.
          NativeAds.getInstance().getFirstAds().observe(
              this,
              Observer {
                val lastTime = sharedPref.getLong("last_time_interstitial_opened", 0)
                // Elapsed time is compared in whole seconds: if the last interstitial opened 45
                // seconds ago and the interval is 60, the ad is skipped.
                if (((System.currentTimeMillis() - lastTime) / 1000) < FirebaseRemoteConfig.getInstance()
                        .getLong(
                            "full_screen_ad_interval"
                        )
                ) {
                  return@Observer
                }

                // Failures from showing the dialog are caught and printed rather than crashing the
                // resume.
                try {
                  if (firstResume) {
                    firstResume = false
                    return@Observer
                  }
                  val fragment = FullscreenAdDialog()
                  fragment.dismissCallback = {
                    checkClipboard()
                  }
                  fragment.show(supportFragmentManager, "FullscreenAdDialogFragment")
                } catch (e: Exception) {
                  e.printStackTrace()
                }
              }
          )
        }
      }
    } else {
      checkClipboard()
    }
  }

  private fun checkClipboard() {
    // Only the first clip item is read; it must be a non-empty valid URL containing the domain
    // checked here and not already seen by the view model.
    clipboardManager?.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.text
        ?.toString()?.let { link ->
          if (link.isNotEmpty()
              && URLUtil.isValidUrl(link)
              && link.contains("facebook.com")
              && viewModel.isNewLink(link)
          ) {
            // Posting through value is a synchronous set, which works here because every caller
            // runs on the main thread.
            viewModel.getCopiedLink()
                .value = link
          }
        }
  }

  override fun onPause() {
    super.onPause()
    // Pairs with the registration in onResume so observers do not pile up across pause and resume.
    NativeAds.getInstance().getFirstAds().removeObservers(this)
  }

  override fun onDestroy() {
    super.onDestroy()

    viewModel.getDownloading().removeObservers(this)
  }

  override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
    // The store-link entries all go through launchUrl and log an analytics event named after the
    // entry.
    when (menuItem.itemId) {
      R.id.menu_radio -> {
        launchUrl("https://play.google.com/store/apps/details?id=com.radio.simple.free&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
        FirebaseAnalytics.getInstance(this)
            .logEvent("radio", null)
      }
      R.id.menu_tiktok_downloader -> {
        launchUrl("https://play.google.com/store/apps/details?id=com.redteam.tiktok.video.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
        FirebaseAnalytics.getInstance(this)
            .logEvent("tiktok_downloader", null)
      }
      R.id.menu_instagram -> {
        launchUrl("https://play.google.com/store/apps/details?id=com.instasaver.fast.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
        FirebaseAnalytics.getInstance(this)
            .logEvent("instasaver", null)
      }
      R.id.menu_battery_saver -> {
        launchUrl("https://play.google.com/store/apps/details?id=com.yellowteam.power_battery&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
        FirebaseAnalytics.getInstance(this)
            .logEvent("battery_saver", null)
      }
      R.id.menu_clap_to_find -> {
        launchUrl("https://play.google.com/store/apps/details?id=com.redteam.claptofind&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
        FirebaseAnalytics.getInstance(this)
            .logEvent("clap_to_find", null)
      }
      R.id.menu_help -> {
        MaterialDialog(this).show {
          title(R.string.how_to_use)
          customView(R.layout.dialog_how_to_use_logged_in)
          positiveButton(text = "OK")
        }
      }
      R.id.menu_rate_us -> {
        try {
          val intent = Intent(Intent.ACTION_VIEW)
          intent.data =
            Uri.parse("market://details?id=fb.videodownloader.downloadvideos.facebook")
          // A missing handler for the store URI is reported by a toast; the privacy and translate
          // entries below swallow the same error silently.
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          Toast.makeText(
              this,
              "Couldn't find PlayStore on your device", Toast.LENGTH_SHORT
          )
              .show()
        }
      }
      R.id.menu_privacy -> {
        try {
          val intent = Intent(Intent.ACTION_VIEW)
          intent.data =
            Uri.parse("https://privacy.example/fb-video-downloader")
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          startActivity(intent)
        } catch (e: ActivityNotFoundException) {

        }
      }
      R.id.menu_share -> {
        val shareIntent = ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setText("https://play.google.com/store/apps/details?id=fb.videodownloader.downloadvideos.facebook")
            .intent
        // Share and feedback check for a handler before starting, so no exception path is needed.
        if (shareIntent.resolveActivity(packageManager) != null) {
          startActivity(shareIntent)
        }
      }
      R.id.menu_download_more_app -> {
        try {
          val intent = Intent(Intent.ACTION_VIEW)
          intent.data =
            Uri.parse("market://search?q=pub:ExampleStudio")
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          Toast.makeText(
              this,
              "Couldn't find PlayStore on your device",
              Toast.LENGTH_SHORT
          )
              .show()
        }
      }
      R.id.menu_translate -> {
        FirebaseAnalytics.getInstance(this)
            .logEvent("translate_our_app", null)
        try {
          val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://translate.example/collaboration/project?id=PROJECT_ID")
            )
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
      }
      R.id.menu_feedback -> {
        val data = Uri.parse("mailto:")
        val subject = "[Feedback]Video Downloader for Facebook"
        // Produces text such as "Device Info:<manufacturer> <model> <device>" followed by a line
        // with the SDK number, for example 29.
        val body =
          "Device Info:" + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE + "\n Android version: " + Build.VERSION.SDK_INT
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = data
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@example.com"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        if (intent.resolveActivity(packageManager) != null) {
          startActivity(intent)
        }
      }
    }
    // The drawer is closed for every item, including unhandled ones, and returning true marks the
    // item as selected.
    drawerLayout.closeDrawers()
    return true
  }

  /**
   * Any URL is opened with NEW_TASK; when no app can handle it the same store-related toast is
   * shown whatever the URL.
   */
  private fun launchUrl(url: String) {
    try {
      val intent = Intent(Intent.ACTION_VIEW)
          .apply {
            data = Uri.parse(url)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
          }

      startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(
          this,
          "Couldn't find PlayStore on your device",
          Toast.LENGTH_SHORT
      )
          .show()
    }
  }

  override fun onBackPressed() {
    // Without a loaded second native ad the activity finishes at once; otherwise the exit sheet
    // decides, calling finish through its exit action.
    if (NativeAds.getInstance().getSecondAds().value == null) {
      finish()
    } else {
      ExitAppSheet().apply {
        onExitAction = { finish() }
        show(supportFragmentManager, "ExitAppDialogFragment")
      }
    }
  }

  override fun onBillingReady() {
    val campaignInfo = FirebaseRemoteConfig.getInstance()
        .getString("campaign_configuration")
    Timber.d("Campaign Info --> $campaignInfo")
    // An empty config returns early, leaving promoOffer and the banner as they were.
    if (TextUtils.isEmpty(campaignInfo)) {
      return
    }
    // A malformed string or a missing key makes JSONObject or its getters throw JSONException,
    // which is not caught here.
    val json = JSONObject(campaignInfo)
    promoOffer = CampaignInfo(
        json.getInt("discount_percent"),
        json.getString("original_price_product_id"),
        json.getString("expiration_date")
    )

    val hidedTime = sharedPref.getLong(
        "hided_promotion_time", 0L

    )
    // A banner never hidden reads 0 for the hide time, so the elapsed time is huge and the banner
    // shows; one hidden 20 minutes ago stays gone until 30 minutes pass.
    if (!promoOffer!!.isExpired()
        && (System.currentTimeMillis() - hidedTime) >= TimeUnit.MINUTES.toMillis(30)
    ) {
      promotionView.visibility = View.VISIBLE
    } else {
      promotionView.visibility = View.GONE
    }
  }
}
