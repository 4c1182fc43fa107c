/*
 * Stand-in for the AppLovin MAX SDK (not served): only the members this library calls.
 * initializeSdk calls back on the main looper with a configuration.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.roundToInt

class AppLovinSdk private constructor() {

    var mediationProvider: String? = null

    fun initializeSdk(listener: (AppLovinSdkConfiguration) -> Unit) {
        // This calls back on the next main-looper turn without contacting a server, which the real
        // SDK does.
        Handler(Looper.getMainLooper()).post { listener(AppLovinSdkConfiguration()) }
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

/**
 * It holds no values here, whereas the real configuration reports values such as the country code.
 */
class AppLovinSdkConfiguration

object AppLovinMediationProvider {
    const val MAX = "max"
}

/**
 * The stand-in sends no user data anywhere, so these flags change nothing.
 */
object AppLovinPrivacySettings {
    fun setHasUserConsent(value: Boolean, context: Context) {}

    fun setIsAgeRestrictedUser(value: Boolean, context: Context) {}

    fun setDoNotSell(value: Boolean, context: Context) {}
}

object AppLovinSdkUtils {
    class Size(val width: Int, val height: Int)

    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
