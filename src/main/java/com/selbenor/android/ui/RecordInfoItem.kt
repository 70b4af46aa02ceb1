/*
 * Renders the record's "本次信息" section as one lazy-list item: a time row, optional aligner and
 * stage rows, then one row per photo target. Editable rows never edit anything themselves; a tap
 * writes the row's title into the shared editingField, and whoever holds that state decides which
 * editor to open. Every row is disabled while state.busy is true, so no new edit can start during
 * pending work.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.RecordWithPhotos

/**
 * Can be passed directly as item content to a lazy list, because it implements the composable
 * LazyItemScope receiver function type.
 */
internal class RecordInfoItem(
    private val record: RecordWithPhotos,
    private val state: RecordsState,
    private val editingField: MutableState<String?>,
    private val settings: AppSettings
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DetailSection("本次信息") {
            DetailInfoRow(
                title = "时间",
                value = recordDate(record.record.createdAt),
                enabled = !state.busy,
                onClick = { editingField.value = "时间" }
            )
            // Both rows show when the record already has an aligner number, even if
            // settings.aligner is off, so stored data stays visible and editable.
            if (record.record.alignerNumber != null || settings.aligner) {
                DetailInfoRow(
                    title = "当前牙套",
                    value = record.record.alignerNumber?.let {
                        // The day part is added only when alignerDay is non-null; otherwise
                        // orEmpty turns the null into an empty string.
                        LF("第 %d 副", it) + record.record.alignerDay?.let { " · " + LF("第 %d 天", it) }.orEmpty()
                    } ?: L("未设置"),
                    enabled = !state.busy,
                    onClick = { editingField.value = "当前牙套" }
                )
                DetailInfoRow(
                    title = "治疗阶段",
                    // Only the built-in default stage name is translated; custom stages are shown as entered.
                    value = record.record.treatmentStage?.let { if (it == "常规治疗阶段1") L(it) else it } ?: L("未设置"),
                    enabled = !state.busy,
                    onClick = { editingField.value = "治疗阶段" }
                )
            }
            // distinct keeps one row per target in first-seen order, so three photos of the same
            // target give a single row; no photos gives no rows.
            record.photos.map { it.targetId }.distinct().forEach { target ->
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    val captureTarget = captureTarget(target)
                    // When captureTarget returns null, no icon is drawn and the text falls back to
                    // the raw target id.
                    captureTarget?.let {
                        Icon(
                            painter = painterResource(it.icon()),
                            null,
                            tint = formSecondaryColor()
                        )
                    }
                    Text(captureTarget?.let { stringResource(it.label()) } ?: target)
                }
            }
        }
    }

}
