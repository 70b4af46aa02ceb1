/*
 * Renders one lazy-list item of visit actions. Each tap only writes to one of the MutableState
 * holders passed in, so the screen observing edit or reminders reacts. The due-appointment row
 * appears only when a stored appointment qualifies.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ReminderPreferences
import java.time.LocalDate

private class VisitActionsItem(
    private val edit: MutableState<Appointment?>,
    private val store: ReminderPreferences,
    private val reminders: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(item: LazyItemScope, composer: Composer, index: Int) {
        Spacer(Modifier.height(12.dp))
        VisitGroup {
            VisitAction("新增复诊记录", R.drawable.ic_add, { createRecord(edit, false) })
            HorizontalDivider(Modifier.padding(start = 40.dp), color = formDividerColor())
            VisitAction("记一笔支出", R.drawable.ic_payment, { createRecord(edit, true) })
            // Only the first stored match is offered. LocalDate.parse needs ISO yyyy-MM-dd text
            // and throws otherwise, and a date equal to today counts as due.
            HorizontalDivider(Modifier.padding(start = 40.dp), color = formDividerColor())
            // First upcoming appointment whose date is today or already passed
            store.appointments()
                .firstOrNull { it.status == "upcoming" && LocalDate.parse(it.date) <= LocalDate.now() }
                ?.let { appointment ->
                    VisitAction("记录本次预约的复诊", null, { edit.value = appointment })
                    // This divider has no start inset, unlike the others, and it exists only when
                    // the due row is shown.
                    HorizontalDivider(color = formDividerColor())
                }
            VisitAction("复诊预约与提醒", null, { reminders.value = true })
        }
    }
}
