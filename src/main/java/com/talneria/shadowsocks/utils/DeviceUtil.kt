/*
 * Small helpers on the application context held by MainApplication.default: one shares the app's
 * store link through a chooser, and two read the screen size in pixels. Each throws if that
 * context is not yet set.
 */
package com.talneria.shadowsocks.utils

import android.content.Intent
import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.ui.MainApplication

object DeviceUtil {
  fun sendMyApp() {
    val context = MainApplication.default!!.applicationContext
    val link = "https://play.google.com/store/apps/details?id=" + context.packageName
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, link))
    val chooser = Intent.createChooser(intent, context.getString(R.string.share_via))
    // Needed because the chooser is started from the application context, not an activity.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
  }

  fun getScreenHeight(): Int = MainApplication.default!!.applicationContext.resources.displayMetrics.heightPixels

  fun getScreenWidth(): Int = MainApplication.default!!.applicationContext.resources.displayMetrics.widthPixels
}
