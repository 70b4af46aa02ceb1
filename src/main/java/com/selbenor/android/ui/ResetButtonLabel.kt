/*
 * Shows the label that L returns for the reset text, tinted in the given accent colour, inside a
 * row.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ResetButtonLabel(accent: Color) = Text(L("重置"), color = accent)
