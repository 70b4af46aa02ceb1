/*
 * Renders one lazy-list item for the visit's note: a caption whose wording depends on whether the
 * visit is expense-only, then a VisitGroup wrapping VisitNoteContent.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.Appointment

internal class VisitNoteHeader(private val visit: Appointment, private val note: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            L(if (visit.expenseOnly) "费用备注" else "医嘱与备注"),
            Modifier.padding(12.dp),
            color = formSecondaryColor()
        )
        // The caller's note state is passed through unchanged, so edits inside the content write
        // straight back to it.
        VisitGroup(VisitNoteContent(note, visit))
    }
}
