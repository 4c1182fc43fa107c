/*
 * Stand-in for the AppLovin MAX SDK (not served): the ad, error and reward values its listeners
 * receive, the banner format, and the load rule that all its ads share.
 */
package com.applovin.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdkUtils

/**
 * Posts the outcome of one load to the main looper: onLoaded for a non-blank id, else onFailed.
 */
internal fun loadOnMain(adUnitId: String, onFailed: (MaxError) -> Unit, onLoaded: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isBlank())
            onFailed(MaxError("No fill for a blank ad unit id"))
        else
            onLoaded()
    }
}

class MaxAd(val adUnitId: String)

class MaxError(val message: String)

class MaxReward(val label: String, val amount: Int)

class MaxAdFormat private constructor(private val heightDp: Int) {

    /**
     * The height is always 50 here and the width only passes through, whereas the real SDK's
     * adaptive height depends on the width.
     */
    fun getAdaptiveSize(widthDp: Int, context: Context) = AppLovinSdkUtils.Size(widthDp, heightDp)

    companion object {
        @JvmField
        val BANNER = MaxAdFormat(50)
    }
}
