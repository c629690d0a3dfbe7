/*
 * Loads and shows one AppLovin MAX rewarded ad through a lazily created, thread-safe singleton.
 * loadRewardedAd binds the ad to an activity, attaches a listener and starts loading; the listener
 * reloads after each hidden ad and retries failed loads with a growing delay. showRewardedAd does
 * nothing until loadRewardedAd has been called and the ad reports ready.
 */
package com.talneria.shadowsocks.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.math.pow

class MaxAdManager private constructor() {

    companion object{
        const val TAG = "ad"
        const val REWARD_AD_ID = "YOUR_REWARDED_AD_UNIT_ID"

        val instance: MaxAdManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MaxAdManager()
        }

    }


    private var mHandler = object : Handler(Looper.getMainLooper()) {}

    private var mRewardAd: MaxRewardedAd? = null
    /**
     * Counts consecutive failed loads; it is a Double so it feeds pow directly, and it returns to
     * zero on a successful load.
     */
    private var mRewardAdRetryAttempt = 0.0

    fun loadRewardedAd(activity: Activity) {
        mRewardAd = MaxRewardedAd.getInstance(REWARD_AD_ID, activity)
        mRewardAd!!.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                mRewardAdRetryAttempt = 0.0
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // Retry with exponential backoff, capped at 64 seconds
                mRewardAdRetryAttempt++
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(Math.min(6.0, mRewardAdRetryAttempt)).toLong())
                // Example: the third failure waits 2^3 = 8 s, and from the sixth failure on the
                // wait stays at 2^6 = 64 s; the retry runs on the main looper.
                mHandler.postDelayed({ mRewardAd?.loadAd() }, delayMillis)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
            }

            override fun onAdHidden(maxAd: MaxAd) {
                // Starts loading the next ad as soon as the shown one is closed.
                mRewardAd?.loadAd()
            }

            override fun onAdClicked(maxAd: MaxAd) {}
            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {}
            override fun onRewardedVideoStarted(maxAd: MaxAd) {}
            override fun onRewardedVideoCompleted(maxAd: MaxAd) {}
            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
            }
        })
        mRewardAd?.loadAd()
    }

    fun showRewardedAd() {
        mRewardAd?.let {
            if (it.isReady) {
                it.showAd()
            }
        }
    }

}
