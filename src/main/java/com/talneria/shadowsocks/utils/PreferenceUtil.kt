/*
 * Keeps four strings, a server, a proxy URL, a country name and an icon, in one private
 * SharedPreferences file that is opened on first use and then cached. Each accessor calls
 * getSharedPreferences first so the cached field is set before the !! reads it. Getters return an
 * empty string for a key never written, and setters use apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.talneria.shadowsocks.utils

import android.content.Context
import android.content.SharedPreferences

import com.talneria.shadowsocks.ui.MainApplication

object PreferenceUtil {

    private val MAIN_PREFERENCE_FILE_NAME = "vpn_fast_pref"

    private val KEY_LAST_VERSION_NAME = "key_last_version_name"

    private var mMainSharedPreference: SharedPreferences? = null

    /**
     * The first call needs MainApplication.default to be set, or the !! throws; later calls return
     * the cached instance.
     */
    fun getSharedPreferences(): SharedPreferences {
        if (mMainSharedPreference == null) {
            val context = MainApplication.default!!.applicationContext
            mMainSharedPreference = context.getSharedPreferences(MAIN_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
        }
        return mMainSharedPreference!!
    }

    fun getVpnServer():String {
        getSharedPreferences()
        return mMainSharedPreference!!.getString("vs", "")!!
    }
    fun setVpnServer(vpn:String) {
        getSharedPreferences()
        mMainSharedPreference!!.edit().putString("vs", vpn).apply()
    }

    fun getProxyURL():String {
        getSharedPreferences()
        return mMainSharedPreference!!.getString("proxy_url", "")!!
    }
    fun setProxyURL(url:String) {
        getSharedPreferences()
        mMainSharedPreference!!.edit().putString("proxy_url", url).apply()
    }

    fun getProxyCountryName():String {
        getSharedPreferences()
        return mMainSharedPreference!!.getString("proxy_country_name", "")!!
    }
    fun setProxyCountryName(countryName:String) {
        getSharedPreferences()
        mMainSharedPreference!!.edit().putString("proxy_country_name", countryName).apply()
    }

    fun getProxyCountryIcon():String {
        getSharedPreferences()
        return mMainSharedPreference!!.getString("proxy_icon", "")!!
    }
    fun setProxyCountryIcon(icon:String) {
        getSharedPreferences()
        mMainSharedPreference!!.edit().putString("proxy_icon", icon).apply()
    }


}
