/*
 * Sends named events to Firebase Analytics, each with a bundle holding the event name and an
 * action string, plus an extras string in the second overload. Both overloads need
 * MainApplication.default to be set before any call, since it is dereferenced with !!.
 */
package com.talneria.shadowsocks.utils

import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.talneria.shadowsocks.ui.MainApplication

object AnalyticsUtil {
  const val MAIN_PAGE = "main"
  private var mHandler: Handler? = null

  fun sendEvent(event: String,action: String?){
    // A null action is logged and sent as an empty string.
    val actionText = action ?: ""
    Log.e(event,actionText)
    val bundle = Bundle()
    bundle.putString("Event", event)
    bundle.putString("action", actionText)
    FirebaseAnalytics.getInstance(MainApplication.default!!.applicationContext).logEvent(event, bundle)
  }

  fun sendEvent(event: String,action: String?,extras:String?){
    val bundle = Bundle()
    bundle.putString("Event", event)
    bundle.putString("action", action ?: "")
    bundle.putString("extras",extras)
    FirebaseAnalytics.getInstance(MainApplication.default!!.applicationContext).logEvent(event, bundle)
  }

}
