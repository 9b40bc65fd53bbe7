package com.rennono.nasagant.ui.push

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

internal class DatePickerConfirmButton(
    private val dateState: DatePickerState,
    private val fireDateState: MutableState<String>,
    private val showDatePickerState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // With no date selected, fireDateState keeps its old value; the picker closes either way.
        // DatePicker reports the picked day as UTC-midnight millis, so the fields are read in UTC
        // to get back the same calendar day that was tapped.
        TextButton(
            onClick = {
                dateState.selectedDateMillis?.let { ts ->
                    fireDateState.value = dateKey(Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ts })
                }
                showDatePickerState.value = false
            }
        ) { Text("确定") }
    }
}
