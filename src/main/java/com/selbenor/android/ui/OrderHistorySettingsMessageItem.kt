/*
 * Shows one error message as a list row: the text goes through L and takes the theme's error
 * color, and the lazy item scope argument is ignored.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OrderHistorySettingsMessageItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        Text(
            text = L(message),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
