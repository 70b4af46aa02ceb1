/*
 * Renders a text button whose click simply calls the supplied onClose callback.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun NavigationCloseButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text(L("关闭")) }
}
