/*
 * An example host activity. Its onCreate gives the package a signing certificate under
 * Robolectric, registers a listener that logs each callback, and calls initAds with a JSON object
 * of the four ad unit ids.
 */
package example

import android.app.Activity
import android.content.pm.Signature
import android.os.Bundle
import android.util.Log
import com.dorsaren.max.FranHelper
import listener.AdEventListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The example host: what a game does to start the library. Run it with
 * `mvn test -Dtest=ExampleActivityTest`.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a device the app's package carries its signing certificate; under Robolectric it has
        // none until the host gives it one.
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures =
            arrayOf(Signature("308201a4"))
        // The listener is registered before initAds, so it is in place for whatever the start
        // reports.
        FranHelper.getInstance().setAdEventListener(object : AdEventListener {
            override fun onDisplayed() { Log.i(TAG, "onDisplayed") }
            override fun onHidden() { Log.i(TAG, "onHidden") }
            override fun onNoAd() { Log.i(TAG, "onNoAd") }
            override fun onAdReady() { Log.i(TAG, "onAdReady") }
            override fun onRewardEarned() { Log.i(TAG, "onRewardEarned") }
        })
        // The four keys set the bottom banner, the top native ad, the interstitial and the
        // rewarded ad. ExampleActivityTest shows that this certificate makes the signature check
        // refuse and finish the activity.
        FranHelper.getInstance().initAds(this, JSONObject()
            .put("bannerAdBottom", "example-banner")
            .put("nativeAdTop", "example-native")
            .put("interstitialAd", "example-interstitial")
            .put("rewardedAd", "example-rewarded"))
    }

    companion object {
        private const val TAG = "ExampleActivity"
    }
}
