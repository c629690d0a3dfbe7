/*
 * Sets up process-wide state at app start: onCreate publishes the instance through default,
 * creates a cached thread pool and starts a Firebase Remote Config fetch whose failure is only
 * logged. default and executorService stay null until onCreate has run, so nothing may read them
 * earlier.
 */
package com.talneria.shadowsocks.ui

import android.app.Application
import android.content.Context
import android.os.Handler
import android.support.multidex.MultiDex
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainApplication : Application() {

    companion object {
        var default: MainApplication? = null
            private set
        var handler: Handler = object : Handler() {}
    }

    var executorService: ExecutorService? = null
        private set

    val remote: FirebaseRemoteConfig
        get() = remoteConfig

    val remoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    val cacheExpiration by lazy { 0L }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate so that classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/talneria/shadowsocks/ui/MainApplication;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        default = this

        executorService = Executors.newCachedThreadPool()
        // A zero cache expiration makes this fetch bypass locally cached values.
        remoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener {
                if (it.isSuccessful.not()) {
                    Log.e("remote","remoteConfig.failed")
                }
            }
    }

}
