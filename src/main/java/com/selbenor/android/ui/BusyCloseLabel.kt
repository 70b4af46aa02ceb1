/*
 * Shows one padded, primary-colored label that reads "cancel" while busy is true and "close"
 * otherwise, so a single button can serve both roles.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BusyCloseLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here recomposes the label whenever the state flips.
    Text(
        L(if (busy.value) "取消" else "关闭"),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.primary,
    )
}
