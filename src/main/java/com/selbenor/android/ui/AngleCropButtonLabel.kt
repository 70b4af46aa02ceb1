/*
 * Chooses the button caption from busy, so the label changes while a crop is being saved.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AngleCropButtonLabel(busy: MutableState<Boolean>) {
    Text(L(if (busy.value) "处理中" else "使用照片"))
}
