/*
 * States of an upload: idle, in progress, finished with links, or failed with a message.
 */
package com.rennono.nasagant.ui.share

sealed class UploadStatus {
    data object Idle : UploadStatus()
    data object Uploading : UploadStatus()
    data class Success(val links: List<String>) : UploadStatus()
    data class Failed(val message: String) : UploadStatus()
}
