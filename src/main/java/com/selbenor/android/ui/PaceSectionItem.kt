/*
 * Renders the pace section of the timelapse settings: a segmented bar that picks a TimelapsePace
 * and a switch for smooth transitions. Both controls read and write MutableState owned by the
 * caller, so each change recomposes this item and reaches whoever holds that state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.TimelapsePace

@Composable
internal fun LazyItemScope.PaceSectionItem(
    pace: MutableState<TimelapsePace>,
    smooth: MutableState<Boolean>
) {
    TimelapseSection("节奏") {
        val paces = TimelapsePace.entries.map { it.label }
        // The bar works by index: the current pace's ordinal picks the highlighted segment, and a
        // tapped index maps back through entries, so labels and values stay in the same order.
        SlidingSegmentBar(paces, pace.value.ordinal, { pace.value = TimelapsePace.entries[it] }, Modifier.padding(16.dp))
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(L("平滑过渡"), modifier = Modifier.weight(1f))
            Switch(smooth.value, { smooth.value = it })
        }
    }
}
