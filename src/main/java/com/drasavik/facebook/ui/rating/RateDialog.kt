/*
 * Decides from two counters in the app preferences whether to ask for a rating; absent counters
 * read as 0, so a fresh install is never asked.
 */
package com.drasavik.facebook.ui.rating

import android.content.Context
import com.drasavik.facebook.ui.base.BaseActivity

object RateDialog {
    /**
     * The rating prompt is due once the app has been opened at least 3 times (open_times) and at
     * least 2 videos have been downloaded (downloads_count).
     */
    fun shouldShow(context: Context): Boolean {
        val prefs = context.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getLong("open_times", 0L) >= 3 && prefs.getLong("downloads_count", 0L) >= 2
    }
}
