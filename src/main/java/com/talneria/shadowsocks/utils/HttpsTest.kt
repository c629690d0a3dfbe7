/*
 * Checks connectivity by requesting a 204 endpoint over HTTPS on a background thread, then posts
 * the round-trip time or a failure text to the main handler. Each call takes a new id from
 * testCount. A newer call or invalidate bumps the counter, so the older result is dropped instead
 * of posted.
 */
package com.talneria.shadowsocks.utils

import android.os.SystemClock
import com.talneria.shadowsocks.R
import com.talneria.shadowsocks.ui.MainApplication
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class HttpsTest(private val setStatus: (CharSequence, Int) -> Unit, private val errorCallback: ((CharSequence) -> Unit)) {
  @Volatile private var testCount = 0
  private var fbTestCount = 0

  fun testConnection() {
    val id = ++testCount
    thread {
      val url = URL("https", "www.google.com", "/generate_204")
      val conn = url.openConnection() as HttpURLConnection
      conn.setRequestProperty("Connection", "close")
      conn.useCaches = false
      conn.connectTimeout = 10 * 1000
      conn.readTimeout = 10 * 1000
      var code = -1
      val result = try {
        val start = SystemClock.elapsedRealtime()
        code = conn.responseCode
        val elapsed = SystemClock.elapsedRealtime() - start
        // Both 204 and 200 count as success. The message is the elapsed milliseconds as text, e.g.
        // "153", and it is sent together with the code.
        if (code == 204 || code == 200) {
          true to elapsed.toString()
        } else {
          false to MainApplication.default!!.getString(R.string.vpn_connect_failed)
        }
      } catch (e: IOException) {
        code = -1
        false to MainApplication.default!!.getString(R.string.vpn_connect_failed)
      } finally {
        conn.disconnect()
      }
      val success = result.first
      val message = result.second
      if (testCount == id) MainApplication.handler.post {
        // A failure always shows the vpn_connect_failed text, and the code is -1 after an
        // IOException.
        if (success) setStatus(message, code)
        else setStatus(MainApplication.default!!.getText(R.string.vpn_connect_failed), code)
      }
    }
  }

  val testConnectionId get() = testCount

  fun invalidate() {
    ++testCount
    ++fbTestCount
  }
}
