/*
 * Picks one of two button labels, the first only when operation equals "current".
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope

@Composable
internal fun RowScope.ButtonLabel(operation: String) {
    Text(L(if (operation == "current") "继续" else "完成"))
}
