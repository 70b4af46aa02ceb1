/*
 * Builds a centre-aligned Material 3 top app bar with the order history title, whose close button
 * comes from CloseTopBarActions.
 */
package com.selbenor.android.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OrderHistoryTopBar(
    onClose: () -> Unit,
) {
    CenterAlignedTopAppBar(
        title = {
            Text("订单历史")
        },
        actions = {
            CloseTopBarActions(onClose = onClose)
        },
    )
}
