/*
 * Converts between dp and pixels using the screen density of MainApplication.default, which must
 * be set before any call.
 */
package com.talneria.shadowsocks.utils

import com.talneria.shadowsocks.ui.MainApplication

object DensityUtils {
  val is30Density:Boolean get() = MainApplication.default!!.applicationContext.resources.displayMetrics.density == 3f
  fun dp2px(dp: Float): Int {
    val scale = MainApplication.default!!.applicationContext.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 10dp at
    // density 2.75 gives 27.5 + 0.5 = 28.
    return (dp * scale + 0.5f).toInt()
  }
  fun dp2pxF(dp: Float): Float {
    val scale = MainApplication.default!!.applicationContext.resources.displayMetrics.density
    return dp * scale + 0.5f
  }
  fun px2dp(px: Float): Int {
    val scale = MainApplication.default!!.applicationContext.resources.displayMetrics.density
    return (px / scale + 0.5f).toInt()
  }
}
