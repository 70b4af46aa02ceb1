/*
 * Draws a centered top app bar with a bold title and one text action that runs the supplied
 * onClose callback.
 */
package com.selbenor.android.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ProPurchaseContent6Bar(
    private val onClose: () -> Unit,
) {
    /**
     * The opt-in is required because CenterAlignedTopAppBar is marked experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = {
                Text("开通纸播Group Pro", fontWeight = FontWeight.Bold)
            },
            actions = {
                TextButton(
                    onClick = onClose,
                ) {
                    Text("关闭")
                }
            },
        )
    }
}
