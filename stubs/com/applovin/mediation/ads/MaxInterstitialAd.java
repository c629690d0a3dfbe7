// Stand-in for AppLovin MAX's MaxInterstitialAd: with no ad network, loadAd reports a blank ad as
// loaded, the ad is ready once loaded, and showAd reports it displayed then hidden. Callbacks run
// on the main thread; destroy drops the ad and stops the callbacks.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAd ad;

    /**
     * Ignores both arguments; the SDK loads ads for the given ad unit.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad = new MaxAd() {
                };
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        ad = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(shown);
                    listener.onAdHidden(shown);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}
