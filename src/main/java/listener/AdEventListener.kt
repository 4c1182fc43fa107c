/*
 * Callbacks that the library makes into the host when an ad is displayed, hidden, absent or ready,
 * or when a reward is earned.
 */
package listener

/**
 * Handed in by the host app through FranHelper.setAdEventListener.
 */
interface AdEventListener {
    fun onDisplayed()
    fun onHidden()
    fun onNoAd()
    fun onAdReady()
    fun onRewardEarned()
}
