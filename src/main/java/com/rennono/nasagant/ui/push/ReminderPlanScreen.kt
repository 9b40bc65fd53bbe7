/*
 * Shows the account's reminder plans and lets the user add or delete them. ReminderPlanScreen
 * keeps its state in remembered MutableState holders. It passes the holders themselves, not their
 * values, to loadPlans, savePlan and deletePlan, so the coroutines those launch can write results
 * back and trigger recomposition. loadPlans fetches the account uid and plan list through
 * PushRepo, then hands the list to ReminderScheduler.reschedule. PlanFormSheet collects one plan
 * and passes six strings to the screen's onSave. PlanCard renders each plan through cycleText and
 * onceExpired, which rely on zero-padded date and time strings comparing in time order.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.push.ReminderScheduler
import com.rennono.nasagant.ui.common.AppTopBar
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Index 0 is Monday and index 6 is Sunday, so callers index with a 1-based day number minus one;
 * numbers outside 1..7 must be filtered out first, as cycleText does.
 */
internal val WEEKDAY_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Calendar months are 0-based, hence the +1: month index 2 and day 5 become "-03-05". The fixed
 * width makes string comparison of keys match date order, which onceExpired depends on.
 */
internal fun dateKey(c: java.util.Calendar): String =
    String.format("%04d-%02d-%02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))

/**
 * Reads the device's current date in the default time zone.
 */
internal fun todayKey(): String = dateKey(java.util.Calendar.getInstance())

/**
 * Builds "今天" for today's key, or month, day and weekday for any other day. A key with a missing
 * or non-numeric part is returned unchanged.
 */
internal fun fireDateLabel(fireDate: String): String {
    val parts = fireDate.split("-")
    val y = parts.getOrNull(0)?.toIntOrNull() ?: return fireDate
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return fireDate
    val d = parts.getOrNull(2)?.toIntOrNull() ?: return fireDate
    // set(y, m - 1, d) changes only the date fields and keeps the current time of day, which does
    // not affect DAY_OF_WEEK.
    val c = java.util.Calendar.getInstance().apply { set(y, m - 1, d) }
    // Calendar numbers Sunday as 1, so days are remapped to Monday = 1 through Sunday = 7. This
    // matches WEEKDAY_LABELS and the weekday numbers the form sends; a Sunday gives 7 and
    // WEEKDAY_LABELS[6].
    val dow = when (c.get(java.util.Calendar.DAY_OF_WEEK)) {
        java.util.Calendar.MONDAY -> 1
        java.util.Calendar.TUESDAY -> 2
        java.util.Calendar.WEDNESDAY -> 3
        java.util.Calendar.THURSDAY -> 4
        java.util.Calendar.FRIDAY -> 5
        java.util.Calendar.SATURDAY -> 6
        java.util.Calendar.SUNDAY -> 7
        else -> 1
    }
    return if (fireDate == todayKey()) "今天" else "${m}月${d}日 周${WEEKDAY_LABELS[dow - 1]}"
}

/**
 * Launches on the caller's scope and returns at once; every result lands in the screen's holders.
 * loading stays true for the whole fetch. An empty uid clears the list without a request, and
 * reschedule is called with whatever list results, including an empty one.
 */
internal fun loadPlans(
    scope: CoroutineScope,
    context: Context,
    loadingState: MutableState<Boolean>,
    uidState: MutableState<String?>,
    plansState: MutableState<List<PushRepo.PlanItem>>,
) {
    scope.launch {
        loadingState.value = true
        val uid = PushRepo.accountUid(context)
        uidState.value = uid
        // uid is non-null here, so uidState is null only until the first load finishes.
        plansState.value = if (uid.isEmpty()) emptyList() else PushRepo.listPlans(context, uid)
        ReminderScheduler.reschedule(context, plansState.value)
        loadingState.value = false
    }
}

/**
 * Entry screen. The holders are created here and shared with the loading, saving and deleting
 * helpers, which update the UI by writing into them.
 */
@Composable
fun ReminderPlanScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uidState = remember { mutableStateOf<String?>(null) }
    val uid by uidState
    val plansState = remember { mutableStateOf<List<PushRepo.PlanItem>>(emptyList()) }
    val plans by plansState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val showFormState = remember { mutableStateOf(false) }
    // showForm is backed by a named holder so that showFormState itself can be passed to savePlan.
    var showForm by showFormState
    // The running save, so a second tap while it is pending adds no second plan.
    var saveJob by remember { mutableStateOf<Job?>(null) }
    // A non-null value opens the delete confirmation dialog for that plan; the holder is passed to
    // PlanItemContent for each row.
    val pendingDeleteState = remember { mutableStateOf<PushRepo.PlanItem?>(null) }
    var pendingDelete by pendingDeleteState

    // The Unit key runs this once while the screen stays in composition, so recompositions do not
    // reload the list.
    LaunchedEffect(Unit) {
        loadPlans(scope, context, loadingState, uidState, plansState)
    }

    Scaffold(topBar = { AppTopBar("消息提醒", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The first true branch wins: the spinner comes first, then the account check, then
            // the empty-list message.
            when {
                loading -> Row(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator()
                }
                // A null uid (not yet known) and an empty uid (no bound account) show different
                // messages.
                uid.isNullOrEmpty() -> Column(
                    Modifier.fillMaxWidth().padding(start = 32.dp, top = 100.dp, end = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (uid == null) "账号信息获取失败，请检查网络后重试" else "绑定鸿蒙账号后可管理提醒计划",
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (uid == null) "下拉重试或稍后再试"
                        else "计划与鸿蒙端「消息提醒」同步，定时提醒将推送到鸿蒙设备。请到「我的-账号绑定」完成绑定",
                        color = textSecondary, fontSize = 12.sp, lineHeight = 19.sp,
                    )
                }
                plans.isEmpty() -> Column(
                    Modifier.fillMaxWidth().padding(top = 100.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("暂无提醒计划", color = textSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("点击下方按钮添加定时提醒", color = textSecondary, fontSize = 12.sp)
                }
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Row keys come from plan ids; LazyColumn requires keys to be unique within
                    // the list, so two plans with the same id would fail here.
                    items(plans.size, key = ItemKeyAt({ it.id }, plans)) { i ->
                        with(PlanItemContent(plans, pendingDeleteState)) { invoke(i) }
                    }
                }
            }
            // The add button appears only when a uid exists, so the form cannot be opened without
            // an account.
            if (!uid.isNullOrEmpty()) {
                Button(
                    onClick = { showForm = true },
                    modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 20.dp).height(48.dp),
                    shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                ) { Icon(Icons.Filled.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("添加消息提醒") }
            }
        }
    }

    if (showForm) {
        PlanFormSheet(
            onDismiss = { showForm = false },
            onSave = { title, content, timeStr, cycleType, weekdaysStr, fireDate ->
                if (saveJob?.isActive != true) saveJob = scope.launch {
                    // Receives the holders so that it can update the uid, form visibility, loading
                    // flag and list.
                    savePlan(context, title, content, timeStr, cycleType, weekdaysStr, fireDate,
                        uidState, showFormState, scope, loadingState, plansState)
                }
            },
        )
    }

    // Confirming clears pendingDelete before launching, so the dialog closes at once while
    // deletePlan runs in the screen's scope.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        deletePlan(context, target, uidState, scope, loadingState, plansState)
                    }
                }) { Text("删除", color = Color(0xFFFF6B6B)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除提醒计划") },
            text = { Text("确定删除“${target.title}”吗？") },
        )
    }
}

/**
 * Describes when a plan fires. Any cycle type other than "once" or "daily" is treated as weekly.
 */
private fun cycleText(plan: PushRepo.PlanItem): String = when {
    plan.cycleType == "once" -> "单次 ${plan.fireDate} ${plan.time}"
    plan.cycleType == "daily" -> "每天 ${plan.time}"
    else -> {
        // Blank entries are dropped, spaces trimmed, and non-numbers and days outside 1..7
        // discarded before sorting: " 5,1,x,9" becomes [1, 5].
        val days = plan.weekdays.split(",").filter { it.isNotEmpty() }
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..7 }
            .sorted()
        when {
            days.isEmpty() -> "每周 ${plan.time}"
            // Two or more strictly consecutive days print as a range: [1,2,3,4,5] gives "周一~周五
            // 08:00". [1,3,5] and single days fall to the last branch, giving "每周一、三、五 08:00". A
            // repeated day such as [1,1,2] fails the consecutive check and is listed twice.
            days.size > 1 && days.zipWithNext().all { (a, b) -> b == a + 1 } ->
                "周${WEEKDAY_LABELS[days.first() - 1]}~周${WEEKDAY_LABELS[days.last() - 1]} ${plan.time}"
            else -> "每周${days.joinToString("、") { WEEKDAY_LABELS[it - 1] }} ${plan.time}"
        }
    }
}

/**
 * Only one-off plans can expire. Dates and times are compared as strings, which orders them
 * correctly only because both use fixed-width zero-padded fields.
 */
private fun onceExpired(plan: PushRepo.PlanItem): Boolean {
    if (plan.cycleType != "once") return false
    val today = todayKey()
    return when {
        plan.fireDate < today -> true
        plan.fireDate > today -> false
        else -> {
            val c = java.util.Calendar.getInstance()
            // Uses the same "HH:mm" shape as the form's timeStr. A plan due exactly now counts as
            // expired: "08:00" at 08:00.
            val nowHm = String.format("%02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
            plan.time <= nowHm
        }
    }
}

/**
 * One plan row. Expired one-off plans are greyed out and prefixed with "已过期", while others show
 * the cycle label in the brand colour.
 */
@Composable
internal fun PlanCard(item: PushRepo.PlanItem, onDelete: () -> Unit) {
    val expired = onceExpired(item)
    val expiredColor = Color(0xFF9AA0A6)
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(cardBg, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.title, color = if (expired) expiredColor else MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The content line is omitted, not left blank, when the plan has no content.
            if (item.content.isNotEmpty()) {
                Text(
                    item.content, color = if (expired) expiredColor else textSecondary, fontSize = 13.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            val label = cycleText(item)
            Text(
                if (expired) "已过期 $label" else label,
                color = if (expired) expiredColor else brandBlue, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        // clickable comes before padding, so the padding sits inside the tappable area and
        // enlarges the delete target.
        Text(
            "删除", color = Color(0xFFE84026), fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onDelete).padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        )
    }
}

/**
 * All form state is remembered inside the sheet, so closing it drops the state and the next
 * opening starts again from the defaults below.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun PlanFormSheet(
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit,
) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("NAS助手") }
    var content by remember { mutableStateOf("定时提醒触发") }
    // The strings "daily", "weekly" and "once" must match the ones cycleText and onceExpired test.
    var cycleType by remember { mutableStateOf("daily") }
    // Seven toggles, with index 0 meaning Monday, matching WEEKDAY_LABELS.
    var weekdays by remember { mutableStateOf(List(7) { false }) }
    val fireDateState = remember { mutableStateOf(todayKey()) }
    var fireDate by fireDateState
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // Starts at 08:00 in 24-hour mode; its hour and minute feed timeStr.
    val timeState = rememberTimePickerState(initialHour = 8, initialMinute = 0, is24Hour = true)
    // Today's local date at UTC midnight, the form the picker uses for each day.
    // Days before it fail isSelectableDate, so a one-off plan cannot be set for an earlier day.
    val startOfTodayUtc = remember {
        val now = java.util.Calendar.getInstance()
        java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
            set(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = startOfTodayUtc,
        selectableDates = object : SelectableDates {
            // The picker passes each day as its UTC midnight, so comparing with startOfTodayUtc
            // enables today and later days only.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                return utcTimeMillis >= startOfTodayUtc
            }
        },
    )

    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Scrolling keeps the save button reachable when the time picker does not fit in the sheet.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("添加定时提醒", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(20.dp))
            LabeledInput("标题", "必填，将显示在鸿蒙端卡片标题区", title) { title = it }
            Spacer(Modifier.height(14.dp))
            LabeledInput("内容", "推送到鸿蒙端后正文区文字", content) { content = it }
            Spacer(Modifier.height(18.dp))

            Text("提醒周期", fontSize = 13.sp, color = textSecondary)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CycleChip("每天", cycleType == "daily") { cycleType = "daily" }
                CycleChip("每周", cycleType == "weekly") { cycleType = "weekly" }
                CycleChip("单次", cycleType == "once") { cycleType = "once" }
            }
            Spacer(Modifier.height(10.dp))
            if (cycleType == "daily") {
                // Daily plans need no extra choice, so a summary of the picked time is shown
                // instead.
                Text("每天 ${timeState.hour.toString().padStart(2, '0')}:${timeState.minute.toString().padStart(2, '0')}",
                    fontSize = 13.sp, color = textSecondary)
            } else if (cycleType == "weekly") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日").forEachIndexed { i, label ->
                        CycleChip(label, weekdays[i]) {
                            // A new list is assigned, not mutated in place, because only a state
                            // write triggers recomposition.
                            weekdays = weekdays.toMutableList().apply { this[i] = !this[i] }
                        }
                    }
                }
            } else {
                // The whole row is tappable and opens the date picker dialog below.
                Box(Modifier.fillMaxWidth().clickable { showDatePicker = true }) {
                    Row(
                        Modifier.fillMaxWidth().height(44.dp).background(cardBg, RoundedCornerShape(8.dp)).padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(fireDateLabel(fireDate) + "  选择日期", fontSize = 14.sp, color = brandBlue)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // One time picker serves all three cycle types.
            TimePicker(state = timeState)
            Spacer(Modifier.height(24.dp))

            val timeStr = "${timeState.hour.toString().padStart(2, '0')}:${timeState.minute.toString().padStart(2, '0')}"
            val fireDateStr: String = when (cycleType) {
                "once" -> fireDate
                else -> ""
            }
            // Selected chips become 1-based day numbers: Monday, Wednesday and Friday give
            // "1,3,5". Other cycle types send an empty string, and fireDateStr is empty unless the plan is
            // one-off.
            val weekdaysStr = if (cycleType == "weekly") weekdays.mapIndexedNotNull { i, b -> if (b) i + 1 else null }.joinToString(",") else ""
            // A weekly plan needs at least one day selected; other types always pass.
            val validWeekly = cycleType != "weekly" || weekdaysStr.isNotEmpty()
            Button(
                onClick = { onSave(title.ifEmpty { "NAS助手" }, content.ifEmpty { "定时提醒触发" }, timeStr, cycleType, weekdaysStr, fireDateStr) },
                modifier = Modifier.fillMaxWidth(),
                enabled = title.isNotEmpty() && validWeekly,
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                shape = RoundedCornerShape(24.dp),
            ) { Text("保存") }
            Spacer(Modifier.height(8.dp))
        }
    }

    // The confirm button comes from DatePickerConfirmButton, which receives the picker state and
    // the date and visibility holders, and its result is invoked here.
    if (showDatePicker) {
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { DatePickerConfirmButton(datePickerState, fireDateState, showDatePickerState)() },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("取消") } },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

@Composable
private fun LabeledInput(label: String, hint: String, value: String, onValueChange: (String) -> Unit) {
    Text(label, fontSize = 13.sp, color = textSecondary)
    Spacer(Modifier.height(6.dp))
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(hint, fontSize = 13.sp) }, singleLine = true,
    )
}

@Composable
internal fun CycleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, fontSize = 14.sp,
        modifier = Modifier
            .background(if (selected) brandBlue else cardBg, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        color = if (selected) Color.White else textSecondary,
    )
}
