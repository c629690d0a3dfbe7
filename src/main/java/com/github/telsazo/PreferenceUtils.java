/*
 * Keeps a few app settings in one SharedPreferences file: a flag recording the rate prompt, when
 * the rating dialog was last shown, and an ad config string. Each public method first calls
 * getSharedPreferences so the static handle is filled before it is read, and each write uses
 * commit, which saves synchronously.
 */
package com.github.telsazo;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static final String KEY_LANGUAGE_PRFS = "KEY_LANGUAGE";
    private static SharedPreferences mMainSharedPreference;
    public static final String PREFERNCE_FILE_NAME = "shared_pfs";
    public static final String LAST_SHOW_RATTING_DIALOG_TIEMSTAMP = "time_stamp";
    public static final String SHOW_RATE_GUIDE = "show_rate_guide";

    /**
     * Opens the file on the first call only and caches it; after that, the context passed in is
     * ignored.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (mMainSharedPreference == null) {
            mMainSharedPreference = context.getSharedPreferences(
                    PREFERNCE_FILE_NAME
                    ,
                    Context.MODE_MULTI_PROCESS);
        }
        return mMainSharedPreference;
    }

    /**
     * 评论
     *
     * @param context
     */
    public static void rateUsOnGooglePlay(Context context) {
        getSharedPreferences(context);
        // Sets the flag to true; no method here clears it.
        mMainSharedPreference.edit().putBoolean(SHOW_RATE_GUIDE, true).commit();
    }

    public static boolean isRateUsOnGooglePlay(Context context) {
        getSharedPreferences(context);
        return mMainSharedPreference.getBoolean(SHOW_RATE_GUIDE, false);
    }

    /**
     * last time show rating
     *
     * @param context
     */
    public static long getLastRattingTimestamp(Context context) {
        getSharedPreferences(context);
        // Returns 0 when no time has been stored yet.
        return mMainSharedPreference.getLong(LAST_SHOW_RATTING_DIALOG_TIEMSTAMP, 0);
    }

    public static void setLastRattingTimestamp(Context context) {
        getSharedPreferences(context);
        // Records the current wall-clock time in milliseconds rather than a value the caller
        // supplies.
        mMainSharedPreference.edit().putLong(LAST_SHOW_RATTING_DIALOG_TIEMSTAMP, System.currentTimeMillis()).commit();
    }


    public static final String PREFERENCE_AD = "prefernece_ad";

    public static void updateAdConfig(Context context, String adConfig){
        getSharedPreferences(context);
        mMainSharedPreference.edit().putString(PREFERENCE_AD,adConfig).commit();
    }

}
