/*
 * Checks that initAds refuses a host whose signing certificate does not match. The activity
 * finishes, and ad_init reports result "0" unless reporting is off.
 */
package example

import android.app.Activity
import android.content.pm.Signature
import com.dorsaren.max.RecordingListener
import com.dorsaren.max.events
import com.dorsaren.max.helper
import com.dorsaren.max.resetHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {

    @Test
    fun theSignatureCheckRefusesTheExampleAndReportsIt() {
        // The reset must come before building the activity, because its onCreate already calls
        // initAds.
        resetHelper(RecordingListener())
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        // Exactly one ad_init event is logged, and it carries result "0".
        assertEquals(listOf("0"), events("ad_init").map { it.getString("result") })
        // A host that asks for an interstitial anyway is not crashed by the ad that was never made.
        helper.showInterstitialWithCooldown(activity)
    }

    @Test
    fun withReportingOffARefusedStartSendsNoEvent() {
        resetHelper(RecordingListener(), reporting = false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The certificate is set before initAds, as ExampleActivity does, so the check has one to
        // compare.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
            arrayOf(Signature("308201a4"))

        // Both enableReport = false and the null analytics from resetHelper keep the refused start
        // from logging any event.
        helper.initAds(activity, JSONObject(), enableReport = false)

        assertTrue(activity.isFinishing)
        assertEquals(emptyList<Any>(), events("ad_init"))
    }
}
