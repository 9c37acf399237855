package com.drasavik.facebook.ui.base

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.a.a.a.a.c_2
import com.a.a.a.a.f
import com.a.a.a.a.h
import com.a.a.a.a.i
import com.drasavik.facebook.ui.util.isFreeAccount
import com.drasavik.facebook.ui.util.showToast
import fb.videodownloader.downloadvideos.facebook.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseActivity : AppCompatActivity(), c_2.b_2 {
    private var billingProcessor: c_2? = null
    private var isBillingInitialized: Boolean = false
    private lateinit var sharedPref: SharedPreferences

    protected var removeAdDetails: h? = null
        private set

    protected var originalPriceDetails: h? = null
        private set

    private lateinit var connectionLiveData: ConnectionLiveData

    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    companion object {
        const val FREE_USER = "is_free_user"
        const val PREF_NAME = "facebook-downloader"
        const val LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
        const val PRODUCT_REMOVE_AD = "com.drasavik.fb.remove_ad"
        const val PRODUCT_ORIGINAL_PRICE = "com.fbvd.original_price"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        billingProcessor = c_2(this, LICENSE_KEY, this)
        if (!c_2.a(this)) {
            d.a.a_2.b("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
        }

        connectionLiveData = ConnectionLiveData(this)

        connectionLiveData.a(this, Observer {
            if (it) {
                checkPurchaseState()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (!billingProcessor!!.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        d.a.a_2.b("onActivityResult")
    }

    override fun onDestroy() {
        job.cancel()
        connectionLiveData.a(this)
        billingProcessor?.c()
        super.onDestroy()
    }

    fun purchaseRemoveAd() {
        if (isBillingInitialized)
            billingProcessor!!.a(this, PRODUCT_REMOVE_AD)
    }

    override fun b() {
        isBillingInitialized = true
        d.a.a_2.b("onBillingInitialized")
        if (this.isFreeAccount) {
            removeAdDetails = fetchDetails(PRODUCT_REMOVE_AD)
            originalPriceDetails = fetchDetails(PRODUCT_ORIGINAL_PRICE)
            onBillingReady()
        }
    }

    override fun a(productId: String, transactionDetails: i?) {
        showToast(R.string.purchase_successfully_notification)
        //Save preference, to indicate that user buy paid version
        val editor = sharedPref.edit()
        editor.putBoolean(FREE_USER, false)
        editor.apply()
    }

    override fun a(errorCode: Int, error: Throwable?) {
        d.a.a_2.b("onBillingError: ${errorCode.toString()} ==> $error")

        val editor = sharedPref.edit()
        editor.putBoolean(FREE_USER, true)
        editor.apply()
    }

    val isFreeUser: Boolean
        get() = sharedPref.getBoolean(FREE_USER, true)

    abstract fun onBillingReady()

    override fun k_() {
    }

    private fun checkPurchaseState() {
        d.a.a_2.b("Getting purchase state...")

        val transactionDetails = billingProcessor!!.d(PRODUCT_REMOVE_AD)
        if (transactionDetails != null) {
            //Indicate the product state right now.
            when (transactionDetails.e.c.e ?: f.Canceled) {
                f.Refunded -> {
                    d.a.a_2.b("Refunded")

                    val editor = sharedPref.edit()
                    editor.putBoolean(FREE_USER, true)
                    editor.apply()
                }

                f.Canceled -> {
                    d.a.a_2.b("Canceled")
                }
                f.SubscriptionExpired -> {
                    d.a.a_2.b("SubscriptionExpired")
                }
                f.PurchasedSuccessfully -> {
                    d.a.a_2.b("PurchasedSuccessfully")

                    val editor = sharedPref.edit()
                    editor.putBoolean(FREE_USER, false)
                    editor.apply()
                }
                else -> {
                }
            }
        } else {
            d.a.a_2.b("TransactionDetails is null!")
        }
    }

    private fun fetchDetails(sku: String): h? {
        val skuDetails = billingProcessor!!.c(sku)
        return skuDetails
    }
}
