/*
 * Stores one boolean in the private ad_config preferences file behind a single shared instance.
 * isEnabled reads the ads_removed key and gives false when it was never written. removeAds writes
 * that key.
 */
package util

import android.content.Context

/**
 * The remove-ads flag, kept in SharedPreferences so that it holds across restarts.
 */
class AdConfig private constructor() {

    fun isEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ADS_REMOVED, false)

    fun removeAds(context: Context, removed: Boolean) {
        // apply writes to disk in the background but updates the in-memory value at once, so an
        // isEnabled call straight after sees the new value.
        preferences(context).edit().putBoolean(KEY_ADS_REMOVED, removed).apply()
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES = "ad_config"
        private const val KEY_ADS_REMOVED = "ads_removed"
        private val instance = AdConfig()

        @JvmStatic
        fun getInstance(): AdConfig = instance
    }
}
