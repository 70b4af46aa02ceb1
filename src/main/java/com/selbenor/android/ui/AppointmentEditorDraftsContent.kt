/*
 * Renders an editable list of expense drafts held in shared MutableState, each with a category
 * chip, a delete button, an amount field and a note field, followed by an add action. The list
 * only reports removals and per-draft transforms through callbacks. The outer composable applies
 * them by matching original.id. Each edit and the add action first calls access.require(), and a
 * false result drops the change.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.ExpenseDraft

/**
 * Payment-item rows of the appointment editor, followed by the action that opens the item picker.
 * Removing a row also clears the entered amount.
 */
@Composable
private fun AppointmentEditorDraftsContent(
    drafts: MutableState<List<ExpenseDraft>>,
    amount: MutableState<String>,
    currency: String,
    categoryColors: Map<String, String>,
    picker: MutableState<Boolean>,
    access: ProAccess,
) {
    // Both callbacks assign a new list to drafts.value, which triggers recomposition. Every draft
    // that shares the matched original.id is removed or transformed together.
    ExpenseDraftList(
        drafts,
        currency,
        categoryColors,
        access,
        onRemove = { draft ->
            drafts.value = drafts.value.filterNot { it.original.id == draft.original.id }
            amount.value = ""
        },
        onUpdate = { draft, transform ->
            drafts.value = drafts.value.map { if (it.original.id == draft.original.id) transform(it) else it }
        },
    )
    // The add action is enabled only while fewer than 100 drafts exist. The picker flag is set
    // only when access.require() returns true.
    VisitAddAction("添加付费项目", onClick = { if (access.require()) picker.value = true }, enabled = drafts.value.size < 100)
}

@Composable
private fun ExpenseDraftList(
    drafts: MutableState<List<ExpenseDraft>>,
    currency: String,
    categoryColors: Map<String, String>,
    access: ProAccess,
    onRemove: (ExpenseDraft) -> Unit,
    onUpdate: (ExpenseDraft, (ExpenseDraft) -> ExpenseDraft) -> Unit,
) {
    drafts.value.forEach { draft ->
        val color = expenseColor(categoryColors[draft.original.categoryID] ?: "64748B")
        Row(modifier = Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier
                    .background(color.copy(alpha = 0.1f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(7.dp).background(color, CircleShape))
                androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                Text(expenseLabel(draft.original), fontWeight = FontWeight.SemiBold)
            }
            // The weighted spacer takes the leftover width, which pushes the delete button to the
            // end of the row.
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            IconButton(onClick = { onRemove(draft) }) { Icon(Icons.Default.Delete, contentDescription = "删除付费项目") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // If access.require() returns false, the typed text is discarded and the field shows
            // the unchanged draft.amount on the next recomposition.
            VisitInput(
                draft.amount,
                { text -> if (access.require()) onUpdate(draft) { it.copy(amount = text) } },
                "输入金额",
                Modifier.weight(1f),
                numeric = true,
                singleLine = true,
            )
            Text(currency, color = formSecondaryColor(), style = MaterialTheme.typography.bodySmall)
        }
        VisitInput(
            draft.note,
            { text -> if (access.require()) onUpdate(draft) { it.copy(note = text) } },
            "费用备注（可选）",
        )
        HorizontalDivider(modifier = Modifier.padding(top = 12.dp), color = formDividerColor())
    }
}
