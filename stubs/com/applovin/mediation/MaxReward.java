// Stand-in for AppLovin MAX's MaxReward: the reward handed to rewarded-ad listeners.
package com.applovin.mediation;

/**
 * Empty; the SDK's MaxReward has getLabel and getAmount.
 */
public interface MaxReward {
}
