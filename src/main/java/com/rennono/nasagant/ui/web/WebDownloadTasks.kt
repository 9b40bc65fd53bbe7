package com.rennono.nasagant.ui.web

import androidx.compose.runtime.mutableStateListOf

/** Browser download task list + button label logic. */
object WebDownloadTasks {
    private const val MAX_TASKS = 20
    val tasks = mutableStateListOf<WebDownloadTask>()

    /** Adds a running task, newest first, dropping the oldest entries beyond [MAX_TASKS]. */
    fun begin(url: String, fileName: String): WebDownloadTask {
        val task = WebDownloadTask(url, fileName)
        tasks.add(0, task)
        // Trims from the tail, where the oldest tasks sit; the 21st add drops one.
        while (tasks.size > MAX_TASKS) tasks.removeAt(tasks.size - 1)
        return task
    }

    /** 下载中N% / 下载中 / 下载失败 / 已下载 / 任务. */
    fun label(): String {
        var running: WebDownloadTask? = null
        var failed = false
        var done = false
        for (task in tasks) {
            when (task.status) {
                // The list is newest first, so the newest running task supplies the label.
                0 -> if (running == null) running = task
                1 -> done = true
                2 -> failed = true
            }
        }
        if (running != null) {
            // Progress -1 means unknown, so no percentage is shown.
            return if (running.progress >= 0) "下载中${running.progress}%" else "下载中"
        }
        // With nothing running, a failure outranks a finished download.
        return when {
            failed -> "下载失败"
            done -> "已下载"
            else -> "任务"
        }
    }

    /** Per-row status line for the task sheet. */
    fun statusText(task: WebDownloadTask): String = when (task.status) {
        0 -> if (task.progress >= 0) "下载中 ${task.progress}%" else "下载中"
        1 -> "已完成"
        else -> "已失败"
    }
}
