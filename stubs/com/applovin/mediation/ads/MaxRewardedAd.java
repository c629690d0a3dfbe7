// Stand-in for AppLovin MAX's MaxRewardedAd: it loads, reports and shows as the interstitial
// stand-in does (no ad network, so no reward is ever given).
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxRewardedAd extends MaxInterstitialAd {

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    /**
     * A new ad object on every call, unlike MAX, which reuses one per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }
}
