/*
 * Runs the APK install on the IO dispatcher, then shows the message it returns as a long toast.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.widget.Toast
import com.rennono.nasagant.net.SelfUpdate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installApkAndNotify(context: Context, apk: File) {
    val msg = withContext(Dispatchers.IO) { SelfUpdate.installApk(context, apk) }
    // This runs back on the caller's dispatcher once withContext returns.
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
