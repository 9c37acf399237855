/*
 * Robolectric tests of in-app purchases and the sale promotion in HomeActivity, run against
 * TestBillingService, which the billing library binds to in place of the Play Store's service.
 * That service prices every product, records buy requests, and lists the remove-ads purchase only
 * when it is given a purchase state. The tests follow the is_free_user flag through a purchase
 * result, a billing error and a network return. They also check how the campaign_configuration
 * JSON and the last hide time decide whether the promotion banner and SaleOffSheet appear.
 */
package com.drasavik.facebook

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.vending.billing.IInAppBillingService
import com.drasavik.facebook.ui.bottomsheet.SaleOffSheet
import com.drasavik.facebook.ui.home.HomeActivity
import fb.videodownloader.downloadvideos.facebook.R
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * The test's own Play billing service, bound where the billing library looks for the Play Store's:
 * prices for every product, and the remove-ads purchase in [purchaseState] when given.
 */
class TestBillingService(private val purchaseState: Int? = null) : IInAppBillingService.Stub() {
    /**
     * SKUs passed to getBuyIntent, in call order; the tests expect one entry per purchase started.
     */
    val buyRequests = mutableListOf<String>()
    @Volatile var purchasesLoaded = false

    /**
     * Registers this binder for the intent the billing library binds with, so that bind connects
     * here instead of to the Play Store app.
     */
    fun bind() = shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        ComponentName("com.android.vending", "InAppBillingService"), this)

    /**
     * 0 is the billing API's OK code, so every type and version counts as supported.
     */
    override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) = 0
    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String, type: String, extraParams: Bundle) = 0
    /**
     * Returns one JSON detail per requested SKU: BASE_PRICE_PRODUCT costs $4.99 and every other
     * product $1.99, which SaleOffSheet shows as the original and sale prices.
     */
    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle) = Bundle().apply {
        putStringArrayList("DETAILS_LIST", ArrayList(skusBundle.getStringArrayList("ITEM_ID_LIST")!!.map {
            val price = if (it == BASE_PRICE_PRODUCT) "$4.99" else "$1.99"
            """{"productId":"$it","type":"inapp","title":"$it","description":"","price":"$price","price_currency_code":"USD","price_amount_micros":1990000}"""
        }))
    }
    /**
     * Records the SKU and returns an empty PendingIntent, so the library's launch becomes an
     * intent-sender request that the test answers with a result of its choosing.
     */
    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?) = Bundle().apply {
        buyRequests += sku
        putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
    }
    /**
     * Only the inapp query can report the purchase, and only when a state was given. The three
     * lists are built from the same value, so each holds 0 or 1 entries and they stay aligned.
     */
    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?) = Bundle().apply {
        val bought = purchaseState?.takeIf { type == "inapp" }
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(listOfNotNull(bought?.let { REMOVE_AD })))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(listOfNotNull(bought?.let { """{"productId":"$REMOVE_AD","purchaseState":$it,"purchaseToken":"t"}""" })))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(listOfNotNull(bought?.let { "" })))
        purchasesLoaded = type == "subs" || purchasesLoaded
    }
    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?, extraParams: Bundle?) = Bundle()
    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String, oldSkus: List<String>, newSku: String, type: String, developerPayload: String?) = Bundle()
    override fun getPurchaseHistory(apiVersion: Int, packageName: String, type: String, continuationToken: String?, extraParams: Bundle?) = Bundle()
    override fun consumePurchase(apiVersion: Int, packageName: String, purchaseToken: String) = 0

    companion object {
        /**
         * The product bought from both the remove-ads menu and the sale sheet; BASE_PRICE_PRODUCT
         * is only priced, to supply the sale's original price.
         */
        const val REMOVE_AD = "com.drasavik.fb.remove_ad"
        const val BASE_PRICE_PRODUCT = "com.fbvd.original_price"
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppTest() {

    /** HomeActivity once the billing library has set itself up against [service]. */
    private fun launchWithBilling(service: TestBillingService): HomeActivity {
        // Bound before launch so the library's first bind reaches this service.
        service.bind()
        val activity = launchHome().get()
        // The library marks its purchases restored just before it reports itself initialized.
        val libraryPrefs = "${activity.packageName}_preferences"
        // For package p the file is p_preferences and the key is
        // p_preferences.products.restored.v2_6; polling on that key means purchases were restored
        // before the test acts.
        waitFor { activity.getSharedPreferences(libraryPrefs, 0).getBoolean("$libraryPrefs.products.restored.v2_6", false) }
        return activity
    }

    /**
     * A 30% offer whose original price is BASE_PRICE_PRODUCT's, expiring on a day-month-year date.
     */
    private fun campaign(expiration: String) = remoteConfig("campaign_configuration" to
        """{"discount_percent":30,"original_price_product_id":"${TestBillingService.BASE_PRICE_PRODUCT}","expiration_date":"$expiration"}""")

    @Test
    fun removeAdsPurchaseGoesToThePlayStoreAndItsResultSetsTheFreeFlag() {
        val service = TestBillingService()
        val activity = launchWithBilling(service)
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ad)
        assertEquals(listOf(TestBillingService.REMOVE_AD), service.buyRequests)

        // Cleared first so the check below passes only if the billing error sets the flag back to
        // true.
        prefs().edit().putBoolean("is_free_user", false).apply()
        // Without the app's real licence key the library refuses the purchase's signature: a billing error.
        val result = Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2ln")
            .putExtra("INAPP_PURCHASE_DATA", """{"productId":"${TestBillingService.REMOVE_AD}","purchaseState":0}""")
        // Answers under the request code the library used for the buy intent, as the store would
        // after checkout.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, result)
        assertTrue(prefs().getBoolean("is_free_user", false))

        // Drives the success callback directly to check its effect on the flag and on the toast.
        activity.onProductPurchased(TestBillingService.REMOVE_AD, null)
        assertFalse(prefs().getBoolean("is_free_user", true))
        assertEquals("Thank you! Ads are removed.", ShadowToast.getTextOfLatestToast())
    }

    /** The stored free flag after the network comes up with the remove-ads purchase in [state]. */
    private fun freeAfterNetworkUp(state: Int, freeBefore: Boolean): Boolean {
        // The read in the return statement uses the same default, so a missing flag reads as
        // unchanged.
        prefs().edit().putBoolean("is_free_user", freeBefore).apply()
        val activity = launchWithBilling(TestBillingService(state))
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Fires every registered network callback as if a network had come up; the tests below
        // expect the flag then to follow the reported purchase state.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idleMain()
        return prefs().getBoolean("is_free_user", freeBefore)
    }

    /**
     * Purchase state 2 is refunded, so a user stored as paid becomes free again.
     */
    @Test
    fun refundedPurchaseMakesTheUserFreeAgainWhenTheNetworkComesUp() = assertTrue(freeAfterNetworkUp(2, false))

    /**
     * Purchase state 0 is purchased, so a free user has ads removed.
     */
    @Test
    fun purchasedStateRemovesAdsWhenTheNetworkComesUp() = assertFalse(freeAfterNetworkUp(0, true))

    @Test
    fun promotionBannerOpensTheSaleSheetWhoseBuyStartsThePurchaseAndItsCloseHidesIt() {
        campaign("31-12-2099")
        val service = TestBillingService()
        val activity = launchWithBilling(service)
        val banner = activity.findViewById<View>(R.id.promotionView)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        idleMain()
        val sheet = activity.supportFragmentManager.findFragmentByTag("SaleOffFragment") as SaleOffSheet
        val text = { id: Int -> sheet.requireView().findViewById<TextView>(id).text.toString() }
        // From getSkuDetails, $4.99 is the base-price product and $1.99 the REMOVE_AD price; the
        // 30% and the date come from the campaign JSON.
        assertEquals("Original price: $4.99", text(R.id.tvOriginalPrice))
        assertEquals("$1.99", text(R.id.tvRealPrice))
        assertEquals("30% off", text(R.id.tvDiscountPercent))
        assertEquals("Expires: 31-12-2099", text(R.id.tvExpiration))
        sheet.requireView().findViewById<View>(R.id.btnPurchase).performClick()
        assertEquals(listOf(TestBillingService.REMOVE_AD), service.buyRequests)

        activity.findViewById<View>(R.id.btnClosePromotion).performClick()
        assertEquals(View.GONE, banner.visibility)
        // Closing the banner records the hide time, checked here to be within the last second.
        assertTrue(System.currentTimeMillis() - prefs().getLong("hided_promotion_time", 0) < 1000)
    }

    @Test
    fun campaignConfigShowsTheBannerOnlyForAnUnexpiredOfferNotHiddenInTheLast30Minutes() {
        // onBillingReady is called directly to rerun the banner decision after each change to the
        // config or the hide time.
        val activity = launchHome().get()
        val banner = activity.findViewById<View>(R.id.promotionView)
        val hiddenAgo = { minutes: Long -> prefs().edit().putLong("hided_promotion_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)).commit() }
        campaign("31-12-2099")
        // 29 minutes is inside the 30-minute hold, so the banner stays hidden; 31 minutes is past
        // it, so the banner shows.
        hiddenAgo(29)
        activity.onBillingReady()
        assertEquals(View.GONE, banner.visibility)
        hiddenAgo(31)
        activity.onBillingReady()
        assertEquals(View.VISIBLE, banner.visibility)
        // A past expiry hides the banner even though the hold has passed.
        campaign("01-01-2020")
        activity.onBillingReady()
        assertEquals(View.GONE, banner.visibility)
        remoteConfig("campaign_configuration" to "{\"discount_percent\":")
        // The JSONException from the truncated config propagates out of onBillingReady.
        assertThrows(JSONException::class.java) { activity.onBillingReady() }
    }
}
