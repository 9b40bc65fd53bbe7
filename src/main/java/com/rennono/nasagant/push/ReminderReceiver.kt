/*
 * Reacts to a fired plan alarm: it finds the plan by id in the stored snapshot, shows that plan's
 * notification, and then reschedules all plans so the next alarms are set.
 */
package com.rennono.nasagant.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * AlarmManager 触发时的广播接收者：弹出通知，并 [ReminderScheduler.reschedule] 计算下一次闹钟。
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1, which matches no plan, so no notification appears, but
        // rescheduling still runs.
        val planId = intent.getLongExtra(ReminderScheduler.EXTRA_PLAN_ID, -1L)
        val plans = ReminderScheduler.loadSnapshot(context)
        plans.firstOrNull { it.id == planId }?.let {
            Notifications.notifyReminder(
                context,
                notificationId = planId.toInt(),
                title = it.title.ifEmpty { "消息提醒" },
                content = it.content,
            )
        }
        // 计算下一次的闹钟。
        ReminderScheduler.reschedule(context, plans)
    }
}
