/*
 * Reports whether the active network is connected. No active network gives false, and
 * MainApplication.default must be set.
 */
package com.talneria.shadowsocks.utils

import android.content.Context
import android.net.ConnectivityManager
import com.talneria.shadowsocks.ui.MainApplication

object NetWorkUtil {
  fun isNetworkAvailable(): Boolean {
    val manager = MainApplication.default!!.applicationContext
      .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
  }
}
