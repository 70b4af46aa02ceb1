/*
 * Renders one row of the records timeline for a lazy-list index. A triple carrying a record shows
 * a timeline rail beside the record's photo, and one without a record shows an appointment card.
 * The selected target id, the info toggle and the opened visit come from shared MutableState
 * holders, and the busy flag comes from RecordsState. Reading their values here makes the row
 * recompose when they change.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.Appointment
import com.selbenor.android.data.RecordWithPhotos

/**
 * items supplies the row at each index, while entries is used only to find the last index for the
 * rail end and the bottom padding.
 */
class RecordsIndexedItem(
    private val items: List<Triple<Long, RecordWithPhotos?, Appointment?>>,
    private val entries: List<Triple<Long, RecordWithPhotos?, Appointment?>>,
    private val vm: RecordsViewModel,
    private val state: RecordsState,
    private val targetIdDelegate: MutableState<String?>,
    private val showsInfoDelegate: MutableState<Boolean>,
    private val manageIdDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val triple = items[index]
        val record = triple.second
        if (record != null) {
            // Timeline rail on the left, record photo filling the rest of the row
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Passes whether this row is first (index 0) and last (entries.lastIndex); with
                // three entries, only index 2 counts as last.
                TimelineRail(
                    record,
                    index == 0,
                    index == entries.lastIndex,
                    Modifier.width(16.dp).fillMaxHeight(),
                )
                // Weight 1f gives the photo all the width left after the 16 dp rail and the 12 dp
                // gap. Every row gets 20 dp of bottom padding except the last, which gets none.
                RecordPhoto(
                    record,
                    targetIdDelegate.value,
                    vm,
                    state.busy,
                    Modifier
                        .weight(1f)
                        .padding(bottom = if (index == entries.lastIndex) 0.dp else 20.dp)
                        .height(112.dp),
                    showsInfoDelegate.value,
                )
            }
        } else {
            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                // A triple with no record must carry an appointment, or the !! throws.
                val appointment = triple.third!!
                // Tapping the card stores this row's appointment in the shared visit state.
                val openVisit: () -> Unit = { manageIdDelegate.value = appointment.id }
                AppointmentCard(
                    visit = appointment,
                    onEdit = openVisit,
                )
            }
        }
    }
}
