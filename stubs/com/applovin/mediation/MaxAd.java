// Stand-in for AppLovin MAX's MaxAd: the ad handed to listeners; the app reads nothing from it.
package com.applovin.mediation;

/**
 * Empty; the SDK's MaxAd has getters such as getAdUnitId.
 */
public interface MaxAd {
}
