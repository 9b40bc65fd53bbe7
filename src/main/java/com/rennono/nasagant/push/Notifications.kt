/*
 * Posts a high-importance notification on one reminder channel. On Android O and later the channel
 * is created on every call. Creating a channel that already exists is allowed by the platform, so
 * no separate setup call is needed.
 */
package com.rennono.nasagant.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.rennono.nasagant.R

/** 本地消息提醒的通知：渠道 + 发送。 */
object Notifications {
    private const val CHANNEL_REMINDER = "reminder"

    /** 弹出一条提醒通知；同一 notificationId 会替换上一条。 */
    fun notifyReminder(context: Context, notificationId: Int, title: String, content: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_REMINDER, "消息提醒", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        // Auto-cancel removes the notification when tapped; the launcher icon doubles as the small
        // icon.
        val notification = NotificationCompat.Builder(context, CHANNEL_REMINDER)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .build()
        // Android 13+ 未授予通知权限时系统会拒绝，此处忽略。
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (_: SecurityException) {
        }
    }
}
