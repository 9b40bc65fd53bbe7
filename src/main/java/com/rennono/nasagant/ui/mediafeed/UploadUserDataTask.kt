package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.UserData

/**
 * Suspends until the repository upload returns; exceptions from it reach the caller.
 */
suspend fun uploadUserDataTask(repo: MediaFeedRepo, context: Context, data: UserData, key: String) {
    repo.uploadUserData(context, data, key)
}
