/*
 * Stand-in for the AppLovin MAX SDK (not served): the ad, error and reward values its listeners
 * receive, and the banner format.
 */
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

class MaxAd(val adUnitId: String)

class MaxError(val message: String)

class MaxReward(val label: String, val amount: Int)

class MaxAdFormat private constructor(private val heightDp: Int) {

    fun getAdaptiveSize(widthDp: Int, context: Context) = AppLovinSdkUtils.Size(widthDp, heightDp)

    companion object {
        @JvmField
        val BANNER = MaxAdFormat(50)
    }
}
