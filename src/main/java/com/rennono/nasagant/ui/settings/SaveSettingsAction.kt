package com.rennono.nasagant.ui.settings

import android.content.Context

/**
 * Function object that forwards the stored action, context and four states to saveSettings
 * each time it is invoked.
 */
class SaveSettingsAction(
    private val action: () -> Unit,
    private val context: Context,
    private val serverUrlState: androidx.compose.runtime.MutableState<String>,
    private val webdavUrlState: androidx.compose.runtime.MutableState<String>,
    private val pendingBackAfterConsentState: androidx.compose.runtime.MutableState<Boolean>,
    private val showSaveDemoConsentState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = saveSettings(
        onDone = action,
        ctx = context,
        serverUrlState = serverUrlState,
        webdavUrlState = webdavUrlState,
        pendingBackAfterConsentState = pendingBackAfterConsentState,
        showSaveDemoConsentState = showSaveDemoConsentState
    )
}
