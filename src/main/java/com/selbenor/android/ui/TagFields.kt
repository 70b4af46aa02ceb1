/*
 * Renders title, location and note text inputs plus an attention switch, separated by dividers,
 * and writes each user edit straight back into the four MutableState holders the caller supplies.
 * The caller owns that state; this class only reads each value during composition and assigns it
 * in change callbacks, so an edit causes recomposition with the new value. Content is an extension
 * on ColumnScope, so it must be called inside a Column, which stacks the rows vertically.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R

/**
 * レコード入力ペイン内のタイトル・場所・メモ・「要注意」スイッチ。
 * 4 つの [androidx.compose.runtime.MutableState] をラムダで束ねて扱う。
 */
internal class TagFields(
    private val title: MutableState<String>,
    private val location: MutableState<String>,
    private val note: MutableState<String>,
    private val attention: MutableState<Boolean>,
    private val dark: Boolean,
) {
    /**
     * Each change callback is wrapped in remember keyed on its own state holder, so the same
     * lambda instance is reused across recompositions and is rebuilt only if a different holder is
     * passed in.
     */
    @Composable
    fun ColumnScope.Content() {
        // タイトル
        TagInput(
            value = title.value,
            onValueChange = remember(title) { { v: String -> title.value = v } },
            hint = stringResource(R.string.tag_title),
        )
        HorizontalDivider(color = formDividerColor())

        // 場所
        TagInput(
            value = location.value,
            onValueChange = remember(location) { { v: String -> location.value = v } },
            hint = stringResource(R.string.tag_location_placeholder),
        )
        HorizontalDivider(color = formDividerColor())

        // メモ
        TagInput(
            value = note.value,
            onValueChange = remember(note) { { v: String -> note.value = v } },
            hint = stringResource(R.string.tag_note_placeholder),
            minLines = 2,
        )
        HorizontalDivider(color = formDividerColor())

        // 要注意
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take all leftover width, which pushes the switch to the
            // row's end.
            Text(text = stringResource(R.string.tag_attention), modifier = Modifier.weight(1f))
            // In dark mode the unchecked track follows the theme's surfaceContainerHighest; in
            // light mode it is a fixed gray.
            val uncheckedTrack = if (dark) MaterialTheme.colorScheme.surfaceContainerHighest else Color(0xFFC7C7CC)
            // Only the unchecked colors are overridden (white thumb, no border); checked colors
            // keep the SwitchDefaults values.
            Switch(
                checked = attention.value,
                onCheckedChange = remember(attention) { { v: Boolean -> attention.value = v } },
                colors = SwitchDefaults.colors(
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = uncheckedTrack,
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
    }
}
