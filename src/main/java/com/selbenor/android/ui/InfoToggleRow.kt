/*
 * Lays out a full-width row with a single tonal button at its end that flips the shared showsInfo
 * state and stores the result in preferences. The button's content is delegated to
 * InfoToggleButtonContent, which reads the same state, so the icon and label follow each click.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings

internal class InfoToggleRow(
    private val mode: BrowseMode,
    private val showsInfo: MutableState<Boolean>,
    private val settings: AppSettings,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only TIMELINE mode gets 12dp of bottom padding; every other BrowseMode gets none.
        Row(
            Modifier.fillMaxWidth().padding(bottom = if (mode == BrowseMode.TIMELINE) 12.dp else 0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The state is set first and then read back, so the stored "timelineInfo" boolean
            // always matches what is now shown; apply() writes it asynchronously.
            FilledTonalButton(
                onClick = {
                    // Toggle and persist the choice.
                    showsInfo.value = !showsInfo.value
                    settings.preferences.edit().putBoolean("timelineInfo", showsInfo.value).apply()
                },
            ) { InfoToggleButtonContent(showsInfo)(this) }
        }
    }
}
