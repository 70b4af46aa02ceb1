/*
 * Renders the "备注" section as one lazy-list item: a full-width row with the note text and an edit
 * icon. A tap sets the shared editingField to "备注", and the holder of that state opens the note
 * editor. Taps are ignored while state.busy is true.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.selbenor.android.R
import com.selbenor.android.data.RecordWithPhotos

internal class RecordNoteItem(
    private val state: RecordsState,
    private val editingField: MutableState<String?>,
    private val record: RecordWithPhotos
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DetailSection("备注") {
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !state.busy) { editingField.value = "备注" }.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ifBlank also treats a whitespace-only note as empty and shows the placeholder.
                // The colour uses the same blank check, so the placeholder always appears in the
                // secondary colour. weight(1f) lets the text take the free width and pushes the
                // icon to the row's end.
                Text(
                    record.record.note.ifBlank { L("添加备注") },
                    Modifier.weight(1f),
                    if (record.record.note.isBlank()) formSecondaryColor() else MaterialTheme.colorScheme.onSurface
                )
                Icon(painterResource(R.drawable.ic_edit), null, Modifier.size(20.dp), tint = formSecondaryColor())
            }
        }
    }

}
