package com.rennono.nasagant

import android.app.Application
import com.rennono.nasagant.net.Reward
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Application singleton. Holds one shared OkHttpClient for the whole process
 *  and a process-wide CoroutineScope that outlives any single Activity. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        applicationScope.launch { Reward.fetch() }
    }

    companion object {
        lateinit var instance: App
            private set

        val okHttp: OkHttpClient by lazy {
            OkHttpClient.Builder().build()
        }

        val applicationScope: CoroutineScope by lazy {
            // SupervisorJob: one child failing won't cancel its siblings.
            // Dispatchers.Main.immediate: coroutines launched here run on the main thread.
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        }
    }
}
