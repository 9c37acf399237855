/*
 * Ties billing and network state to an activity's lifecycle, keeping a free/paid flag in shared
 * preferences. onCreate opens the preferences, creates the billing processor and observes
 * ConnectionLiveData, so each time the network comes back the stored purchase state of the
 * remove-ad product is re-read into the flag. Purchase, error and refund callbacks all write the
 * same FREE_USER key, and isFreeUser reads it back. Once billing initializes for a free account,
 * both products' listing details are loaded and the subclass's onBillingReady is called.
 */
package com.drasavik.facebook.ui.base

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseState
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.drasavik.facebook.ui.util.isFreeAccount
import com.drasavik.facebook.ui.util.showToast
import fb.videodownloader.downloadvideos.facebook.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Created in onCreate; the non-null assertions in other methods assume onCreate has already
     * run.
     */
    private var billingProcessor: BillingProcessor? = null
    /**
     * Set only in onBillingInitialized; until then purchaseRemoveAd does nothing.
     */
    private var isBillingInitialized: Boolean = false
    /**
     * Lateinit, so reading isFreeUser or any billing callback that writes the flag before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPref: SharedPreferences

    /**
     * Filled only when billing initializes for a free account, otherwise null; subclasses read it
     * in onBillingReady.
     */
    protected var removeAdDetails: SkuDetails? = null
        private set

    protected var originalPriceDetails: SkuDetails? = null
        private set

    private lateinit var connectionLiveData: ConnectionLiveData

    /**
     * Cancelled in onDestroy, which ends every coroutine launched on scope along with the
     * activity.
     */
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
        // Opened before the billing processor is created, so billing callbacks that write
        // FREE_USER find it ready.
        sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        billingProcessor = BillingProcessor(this, LICENSE_KEY, this)
        // Only logs; the processor is still kept and used either way.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Timber.d("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
        }

        connectionLiveData = ConnectionLiveData(this)

        // Bound to this activity's lifecycle; the current state is delivered when it becomes
        // active, and only true values trigger a recheck.
        connectionLiveData.observe(this, Observer {
            if (it) {
                checkPurchaseState()
            }
        })
    }

    /**
     * The billing helper returns true when it consumed the result; only unconsumed results reach
     * the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        Timber.d("onActivityResult")
    }

    override fun onDestroy() {
        // Coroutines and the connectivity observer are stopped before the billing connection is
        // released.
        job.cancel()
        connectionLiveData.removeObservers(this)
        billingProcessor?.release()
        super.onDestroy()
    }

    fun purchaseRemoveAd() {
        if (isBillingInitialized)
            billingProcessor!!.purchase(this, PRODUCT_REMOVE_AD)
    }

    override fun onBillingInitialized() {
        isBillingInitialized = true
        Timber.d("onBillingInitialized")
        // Paid accounts never load listing details and never get onBillingReady.
        if (isFreeAccount(this)) {
            removeAdDetails = fetchDetails(PRODUCT_REMOVE_AD)
            originalPriceDetails = fetchDetails(PRODUCT_ORIGINAL_PRICE)
            onBillingReady()
        }
    }

    /**
     * Any purchased product, whatever productId is, marks the user as paid.
     */
    override fun onProductPurchased(productId: String, transactionDetails: TransactionDetails?) {
        showToast(R.string.purchase_successfully_notification)
        //Save preference, to indicate that user buy paid version
        val editor = sharedPref.edit()
        editor.putBoolean(FREE_USER, false)
        editor.apply()
    }

    /**
     * Every billing error marks the user as free again, even one who had paid.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Timber.d("onBillingError: $errorCode ==> $error")

        val editor = sharedPref.edit()
        editor.putBoolean(FREE_USER, true)
        editor.apply()
    }

    /**
     * Defaults to true, so a user with no stored flag counts as free.
     */
    val isFreeUser: Boolean
        get() = sharedPref.getBoolean(FREE_USER, true)

    abstract fun onBillingReady()

    override fun onPurchaseHistoryRestored() {
    }

    /**
     * Refunded sets the flag to free and PurchasedSuccessfully sets it to paid; Canceled,
     * SubscriptionExpired, any other state and a missing transaction leave the stored flag
     * unchanged.
     */
    private fun checkPurchaseState() {
        Timber.d("Getting purchase state...")

        val transactionDetails = billingProcessor!!.getPurchaseTransactionDetails(PRODUCT_REMOVE_AD)
        if (transactionDetails != null) {
            //Indicate the product state right now.
            when (transactionDetails.purchaseInfo.purchaseData.purchaseState ?: PurchaseState.Canceled) {
                PurchaseState.Refunded -> {
                    Timber.d("Refunded")

                    val editor = sharedPref.edit()
                    editor.putBoolean(FREE_USER, true)
                    editor.apply()
                }

                PurchaseState.Canceled -> {
                    Timber.d("Canceled")
                }
                PurchaseState.SubscriptionExpired -> {
                    Timber.d("SubscriptionExpired")
                }
                PurchaseState.PurchasedSuccessfully -> {
                    Timber.d("PurchasedSuccessfully")

                    val editor = sharedPref.edit()
                    editor.putBoolean(FREE_USER, false)
                    editor.apply()
                }
                else -> {
                }
            }
        } else {
            Timber.d("TransactionDetails is null!")
        }
    }

    /**
     * May return null, which leaves the matching details property null.
     */
    private fun fetchDetails(sku: String): SkuDetails? {
        return billingProcessor!!.getPurchaseListingDetails(sku)
    }
}
