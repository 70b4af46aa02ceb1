/*
 * Renders one row of a lazy list as side-by-side cells, taking the row at the given index of
 * keyedRows. Each cell is a square RecordPhoto with the record's local day beneath it. Every cell
 * receives the shared targetId value and the state's busy flag. Because targetId.value is read
 * during composition, changing the selected target recomposes the row.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.localRecordDay

internal class RecordRowItem(
    private val keyedRows: List<List<RecordWithPhotos>>,
    private val vm: RecordsViewModel,
    private val state: RecordsState,
    private val targetId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = keyedRows[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (entry in row) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every photo is forced square with info hidden, so cells line up whatever the
                    // shape of their photos.
                    RecordPhoto(
                        entry = entry,
                        targetId = targetId.value,
                        vm = vm,
                        busy = state.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        showsInfo = false,
                    )
                    // The caption is the record's creation time reduced by localRecordDay to a
                    // day, shown in its default string form.
                    Text(
                        text = localRecordDay(entry.record.createdAt).toString(),
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Pad short rows so every cell keeps a third of the width
            repeat(3 - row.size) {
                // A row with one entry gets two spacers. A row of three or more gets none, because
                // repeat with a zero or negative count runs nothing.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
