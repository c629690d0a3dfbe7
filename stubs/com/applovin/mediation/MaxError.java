// Stand-in for AppLovin MAX's MaxError: the error handed to listeners; the app reads nothing from it.
package com.applovin.mediation;

/**
 * Empty; the SDK's MaxError has getCode and getMessage.
 */
public interface MaxError {
}
