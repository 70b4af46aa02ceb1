package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Full-width card for the delete action; it stays disabled while the records are busy.
internal fun RecordDetailDeleteSurface(
    state: RecordsState,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Surface(
        onClick = onDelete,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        shape = RoundedCornerShape(24.dp),
        color = settingsCardColor(),
        content = content
    )
}
