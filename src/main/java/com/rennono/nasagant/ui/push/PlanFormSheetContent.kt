/*
 * Builds the Compose form for creating a reminder plan. All editable values live in MutableState
 * objects passed in by the caller, so the caller owns them, can read or reset them, and keeps them
 * across recompositions. The UI writes into those states as the user edits, and two rows appear or
 * vanish depending on the cycle mode. Saving validates the current values and hands six strings to
 * onSave in this order: trimmed title, trimmed content, "HH:mm" time, mode, comma-separated day
 * numbers and date.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import java.util.Calendar

/**
 * 新建提醒计划的底部弹层内容。
 * 必填标题；自定义周期至少勾选一天；单次且日期为今天时，所选时间须晚于当前时间。
 */
internal class PlanFormSheetContent(
    private val timeState: TimePickerState,
    private val context: Context,
    private val onSave: (String, String, String, String, String, String) -> Unit,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val cycleMode: MutableState<String>,
    private val fireDate: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
    private val weekdaySel: MutableState<List<Boolean>>,
) {

    /**
     * Declared as a ColumnScope extension operator, so any ColumnScope can render the form by
     * calling the instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // verticalScroll lets the fields, the time picker and the button stay reachable when they
        // are taller than the space given.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text("新建提醒计划", fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = title.value, onValueChange = { title.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("标题") }, singleLine = true)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = content.value, onValueChange = { content.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("内容") }, singleLine = false)
            Spacer(Modifier.height(14.dp))
            TimePicker(state = timeState)
            Spacer(Modifier.height(14.dp))

            // 重复周期：单次 / 每天 / 自定义 三选一。
            Text("重复周期", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // cycleMode holds one of "once", "daily" or "weekly", and the "自定义" chip stores
                // "weekly". A chip is highlighted when cycleMode equals its key, so any other
                // value leaves no chip selected.
                CycleChip("单次", cycleMode.value == "once") { cycleMode.value = "once" }
                CycleChip("每天", cycleMode.value == "daily") { cycleMode.value = "daily" }
                CycleChip("自定义", cycleMode.value == "weekly") { cycleMode.value = "weekly" }
            }
            // The date row appears only in single mode. Tapping the label only sets
            // showDatePicker, so whatever observes that state must show the picker and write
            // fireDate.
            if (cycleMode.value == "once") {
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("提醒日期", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(12.dp))
                    Text(text = fireDateLabel(fireDate.value),
                        modifier = Modifier
                            .background(cardBg, RoundedCornerShape(14.dp))
                            .clickable { showDatePicker.value = true }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = brandBlue, fontSize = 14.sp)
                }
            }
            if (cycleMode.value == "weekly") {
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // weekdaySel is read by the same index as WEEKDAY_LABELS, so it must have at
                    // least as many entries as there are labels.
                    WEEKDAY_LABELS.forEachIndexed { index, name ->
                        val on = weekdaySel.value[index]
                        Text(text = "周$name",
                            modifier = Modifier
                                .weight(1f)
                                .background(if (on) brandBlue else cardBg, RoundedCornerShape(14.dp))
                                .clickable {
                                    // A new list is built and reassigned so the state gets a new
                                    // value and the row recomposes. Changing the existing list in
                                    // place would not be noticed.
                                    val s = weekdaySel.value.toMutableList()
                                    s[index] = !s[index]
                                    weekdaySel.value = s
                                }
                                .padding(vertical = 6.dp),
                            color = if (on) Color.White else textSecondary, fontSize = 13.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            }
            Spacer(Modifier.height(18.dp))

            // Zero padding gives a fixed "HH:mm" width, for example hour 9 and minute 5 give
            // "09:05". This fixed width is what makes the string comparison in submit follow clock
            // order.
            val selectedTime = "${timeState.hour.toString().padStart(2, '0')}:" +
                "${timeState.minute.toString().padStart(2, '0')}"
            // Non-weekly modes always pass this check, while weekly mode needs at least one
            // selected day.
            val weeklyOk = cycleMode.value != "weekly" || weekdaySel.value.any { it }
            // A title made only of whitespace keeps the button disabled.
            val enabled = title.value.trim().isNotEmpty() && weeklyOk

            // submit is redefined on each recomposition and captures that composition's
            // selectedTime. It repeats the title check because it does not rely on the button's
            // enabled flag alone.
            fun submit() {
                val t = title.value.trim()
                if (t.isEmpty()) return
                // 单次且选了今天：所选时间不晚于当前时间则拒绝提交。
                if (cycleMode.value == "once" && fireDate.value == todayKey()) {
                    val now = Calendar.getInstance()
                    val nowMin = "%02d:%02d".format(
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
                    // Equal times are rejected too. At 14:30 a choice of "14:30" shows the toast,
                    // while "14:31" passes.
                    if (selectedTime <= nowMin) {
                        android.widget.Toast.makeText(context,
                            "所选时间已过，请选择未来的时间",
                            android.widget.Toast.LENGTH_SHORT).show()
                        // Returning here leaves the form open with its values unchanged, so the
                        // user can pick another time.
                        return
                    }
                }
                // 未识别的周期按每天保存。
                val mode = when (cycleMode.value) {
                    "once" -> "once"
                    "weekly" -> "weekly"
                    else -> "daily"
                }
                // Days are 1-based label positions. For example, if only the second and fifth
                // entries are selected, days becomes "2,5". In any other mode it is an empty
                // string.
                val days = if (cycleMode.value == "weekly")
                    weekdaySel.value.withIndex()
                        .mapNotNull { (i, on) -> if (on) (i + 1).toString() else null }
                        .joinToString(",")
                else ""
                // 提醒当天日期：仅单次选；重复周期由时间/星期决定，无日期。
                val remindDate = if (cycleMode.value == "once") fireDate.value else ""
                // onSave receives positional strings, so their order must match what the caller
                // expects.
                onSave(t, content.value.trim(), selectedTime, mode, days, remindDate)
            }

            // The enabled flag covers only the title and weekday rules. The past-time rule is
            // checked only when the button is pressed.
            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = enabled,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
            ) { Text("保存") }
            Spacer(Modifier.height(24.dp))
        }
    }
}
