/*
 * Lists the comparison tools' adjust menu: one entry per photo of the pair. Choosing one closes
 * the menu and, when access.require() passes, opens that record's photo of this view in the photo
 * editor, with the other photo of the pair as the reference.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonItem

@Composable
internal fun ColumnScope.ComparisonMenuItems(
    pair: Pair<ComparisonItem, ComparisonItem>,
    vm: RecordsViewModel,
    target: CaptureTarget,
    access: ProAccess,
    adjustingState: MutableState<Boolean>,
) {
    listOf(pair.first to pair.second, pair.second to pair.first).forEach { (item, other) ->
        val title = if (item.id == pair.first.id) "调整较早照片" else "调整较晚照片"
        DropdownMenuItem(
            text = { Text(L(title)) },
            onClick = {
                adjustingState.value = false
                if (access.require()) vm.beginRecordEdit(
                    adjustTarget = target,
                    recordId = item.id,
                    reference = ComparisonEditReference(vm.photoPath(other.photo.relativePath), comparisonDate(other), L(title)),
                )
            },
        )
    }
}
