/*
 * Shows a discount offer from fields the caller sets before showing the sheet. realPrice,
 * originalPrice and discountInfo are read only once, in onViewCreated, so later changes are not
 * shown. Tapping purchase runs onBuyAction and then dismisses the sheet.
 */
package com.drasavik.facebook.ui.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.drasavik.facebook.R.id as Id
import com.drasavik.facebook.b.CampaignInfo
import fb.videodownloader.downloadvideos.facebook.R

class SaleOffSheet : BaseBottomSheetDialog() {
    /**
     * No-op by default, so an unset action only closes the sheet.
     */
    var onBuyAction: () -> Unit = {}
    var realPrice: String = ""
    var originalPrice: String = ""
    var discountInfo: CampaignInfo = CampaignInfo()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sale_off, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(Id.btnPurchase).setOnClickListener {
            onBuyAction()
            dismiss()
        }
        // The label string is prefixed to the raw price text, with no separator added here.
        view.findViewById<TextView>(Id.tvOriginalPrice).text = getString(R.string.original_price)+originalPrice
        view.findViewById<TextView>(Id.tvRealPrice).text = realPrice
        // A discountPercent of 30 shows as "30% off".
        view.findViewById<TextView>(Id.tvDiscountPercent).text = "${discountInfo.discountPercent}% off"
        view.findViewById<TextView>(Id.tvExpiration).text = getString(R.string.expiration_date)+discountInfo.expirationDate

    }
}
