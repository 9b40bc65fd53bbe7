/*
 * Keeps local reminder plans firing on time. reschedule stores the plan list as a JSON snapshot in
 * preferences, works out each plan's next time from its HH:mm time and cycle type, and sets one
 * wake-up alarm per plan. When an alarm fires, the receiver reads the snapshot back and calls
 * reschedule again. Each repeating plan therefore always has its following alarm queued, while a
 * once plan whose time has passed drops out. The plan id links everything: it is the alarm extra,
 * the PendingIntent request code and the lookup key.
 */
package com.rennono.nasagant.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PushRepo

import org.json.JSONArray
import org.json.JSONObject

import java.util.Calendar

/**
 * 本地消息计划的调度器：用 [AlarmManager] 为每个计划定时，到点触发
 * [ReminderReceiver] 发通知并 [reschedule] 计算下一次。
 *
 * 计划清单写入 SharedPreferences（"reminderPlansJson"），供 [rescheduleFromSnapshot] 使用。
 *
 * 触发时间随 [PushRepo.PlanItem.cycleType]（daily/weekly/once）计算。
 * 用精确闹钟（无精确权限时回退 setAndAllowWhileIdle）。
 */
object ReminderScheduler {
    const val EXTRA_PLAN_ID = "planId"

    /** 把计划清单写入本地快照，给 alarm 时与重排读取。 */
    fun saveSnapshot(context: Context, plans: List<PushRepo.PlanItem>) {
        // Every PlanItem field is written so loadSnapshot can rebuild the same plans, and the key
        // names here must match the keys read back there.
        val arr = JSONArray()
        plans.forEach {
            arr.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("title", it.title)
                    put("content", it.content)
                    put("time", it.time)
                    put("cycleType", it.cycleType)
                    put("weekdays", it.weekdays)
                    put("fireDate", it.fireDate)
                    put("createdAt", it.createdAt)
                },
            )
        }
        Prefs.set(context, Prefs.KEY_REMINDER_PLANS_JSON, arr.toString())
    }

    fun loadSnapshot(context: Context): List<PushRepo.PlanItem> {
        val raw = Prefs.get(context, Prefs.KEY_REMINDER_PLANS_JSON, "")
        // An empty stored value means no snapshot has been saved yet, so there are no plans.
        if (raw.isEmpty()) return emptyList()
        return try {
            // Missing numeric keys read as 0 and missing strings take the given defaults, with
            // cycleType falling back to daily.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    PushRepo.PlanItem(
                        id = o.optLong("id"),
                        title = o.optString("title", ""),
                        content = o.optString("content", ""),
                        time = o.optString("time", ""),
                        cycleType = o.optString("cycleType", "daily"),
                        weekdays = o.optString("weekdays", ""),
                        fireDate = o.optString("fireDate", ""),
                        createdAt = o.optLong("createdAt"),
                    )
                }
            }
        } catch (_: Exception) {
            // Unparsable JSON is treated as an empty list, so a later reschedule sets no alarms.
            emptyList()
        }
    }

    /** 保存快照，并为清单中每个计划安排下一次闹钟。 */
    fun reschedule(context: Context, plans: List<PushRepo.PlanItem>) {
        // The snapshot is saved before the AlarmManager check, so the list persists even when no
        // alarm can be set.
        saveSnapshot(context, plans)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val now = Calendar.getInstance()
        plans.forEach { plan ->
            val trigger = nextTrigger(plan, now) ?: return@forEach
            // The same plan id gives the same PendingIntent, so setting it replaces that plan's
            // earlier alarm instead of adding a second one.
            val pi = pendingIntent(context, plan.id)
            // On Android 12 and later, exact alarms need permission; without it the inexact call
            // may fire somewhat after the trigger time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // 无精确闹钟权限：回退为"允许空闲时也触发"的近似定时。
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
            } else {
                // setExactAndAllowWhileIdle：到点（含 Doze）精确触发。
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
            }
        }
    }

    /** 从本地快照重新调度。 */
    fun rescheduleFromSnapshot(context: Context) = reschedule(context, loadSnapshot(context))

    /** 下一次触发时刻（毫秒）；解析失败或无效返回 null。支持 daily/once/weekly。 */
    private fun nextTrigger(plan: PushRepo.PlanItem, now: Calendar): Long? {
        // time must look like "08:30". Parts after the minute are ignored, and any unparsable hour
        // or minute drops the plan.
        val hm = plan.time.split(":")
        val hour = hm.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        val minute = hm.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null

        // once plans read fireDate as year-month-day. Calendar months are 0-based, hence month -
        // 1. A time already passed returns null, so after it fires the plan gets no further alarm.
        if (plan.cycleType == "once") {
            val ymd = plan.fireDate.split("-")
            val year = ymd.getOrNull(0)?.toIntOrNull() ?: return null
            val month = ymd.getOrNull(1)?.toIntOrNull() ?: return null
            val day = ymd.getOrNull(2)?.toIntOrNull() ?: return null
            if (month !in 1..12 || day !in 1..31) return null
            val at = (now.clone() as Calendar).apply {
                set(year, month - 1, day, hour, minute, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return if (at.timeInMillis > now.timeInMillis) at.timeInMillis else null
        }

        // 找最近 8 天内符合条件的下一次时间。Calendar.DAY_OF_WEEK 1=Sun..7=Sat→转为 1=Mon..7=Sun。
        val sel = if (plan.cycleType == "weekly")
            // weekdays is a comma list using 1=Mon..7=Sun, for example "1,3,5". Non-numbers and
            // values outside 1..7 are dropped.
            plan.weekdays.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..7 }.toSet()
        else emptySet()
        // A weekly plan with no valid day is never scheduled.
        if (plan.cycleType == "weekly" && sel.isEmpty()) return null

        // Offsets 0..7 span eight days, so a selected weekday equal to today whose time has
        // already passed is found one week later at offset 7.
        for (offset in 0..7) {
            val d = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Today's slot is skipped when it is at or before now, so the alarm being handled is
            // not set again for the same minute.
            if (d.timeInMillis <= now.timeInMillis) continue
            // Any cycleType other than daily or weekly returns null, so that plan is not
            // scheduled.
            when (plan.cycleType) {
                "daily" -> return d.timeInMillis
                "weekly" -> {
                    val dow = d.get(Calendar.DAY_OF_WEEK)
                    // For example, MONDAY (2) becomes 1 and SUNDAY (1) becomes 7.
                    val iso = if (dow == Calendar.SUNDAY) 7 else dow - 1
                    if (iso in sel) return d.timeInMillis
                }
                else -> return null
            }
        }
        // Reached only by weekly plans when none of the selected days falls inside the window.
        return null
    }

    private fun pendingIntent(context: Context, planId: Long): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_PLAN_ID, planId)
        // The request code is the plan id cut to Int. Together with the target intent it
        // identifies each plan's alarm, and FLAG_UPDATE_CURRENT refreshes the extra when the
        // PendingIntent is reused.
        return PendingIntent.getBroadcast(
            context,
            planId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
