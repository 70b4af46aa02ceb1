/*
 * Shows a row label reading a saving-in-progress message while saving is true and "save to album"
 * otherwise.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SaveLabel(saving: MutableState<Boolean>) {
    Text(L(if (saving.value) "正在保存…" else "保存到相册"))
}
