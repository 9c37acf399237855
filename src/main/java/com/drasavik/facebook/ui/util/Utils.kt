/*
 * UI helpers: a free-account check read from the app preferences, short toasts from a resource id
 * or a string, and fixed-decimal float formatting.
 */
package com.drasavik.facebook.ui.util

import android.content.Context
import android.widget.Toast
import com.drasavik.facebook.ui.base.BaseActivity

/**
 * True unless a purchase stored is_free_user = false.
 */
fun isFreeAccount(context: Context): Boolean =
    context.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)
        .getBoolean(BaseActivity.FREE_USER, true)

/**
 * An extension on Context, so activities and the application context can both call it.
 */
fun Context.showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * The value with that many decimals, e.g. formatFloat(12.5f, 2) gives "12.50".
 */
fun formatFloat(value: Float, digits: Int): String = "%.${digits}f".format(value)
