/*
 * Supplies the top bar's action content: a single text button labelled 关闭 that calls onClose when
 * tapped.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloseTopBarActions(
    onClose: () -> Unit,
) {
    TextButton(onClick = onClose) {
        Text("关闭")
    }
}
