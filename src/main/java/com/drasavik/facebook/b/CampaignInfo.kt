/*
 * Holds a discount campaign's percentage, product id and dd-MM-yyyy expiry string, and decides
 * whether it has lapsed.
 */
package com.drasavik.facebook.b

import android.annotation.SuppressLint
import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

data class CampaignInfo(
    val discountPercent: Int = 0,
    val originalProductId: String = "com.fbvd.original_price",
    val expirationDate: String = "1-1-2019"
) {
    @SuppressLint("SimpleDateFormat")
    fun isExpired(): Boolean {
        if (TextUtils.isEmpty(expirationDate))
            return true
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        try {
            // The parsed value is the start of that day in the default time zone, so the
            // expiration day itself already counts as expired; empty or unparsable strings also
            // count as expired.
            val formatDate = sdf.parse(expirationDate)
            return Date().after(formatDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return true
    }
}
