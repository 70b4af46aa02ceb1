/*
 * Renders one row of the angle-measure list inside a lazy list. The class holds the shared list,
 * the view models, the coroutine scope, the context and two mutable states, and its invoke
 * extension on LazyItemScope is called once per row index. The row looks up its (record, photo)
 * pair, resolves a title through the matching CaptureTarget, and shows a thumbnail, the title and
 * the record's day. A tap anywhere on the row runs an AngleMeasureClickAction, which is built from
 * the same inputs and is also handed the crop and message states.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.localRecordDay
import kotlinx.coroutines.CoroutineScope

/** One photo row of the angle-measure list, followed by a divider. */
internal class AngleMeasureItem(
    private val items: List<Pair<RecordWithPhotos, PhotoEntity>>,
    private val angle: AngleViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: RecordsViewModel,
    private val crop: MutableState<AngleCrop?>,
    private val message: MutableState<String?>,
) {
    /** [index] is the position of the row in [items]. */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
        val (record, photo) = items[index]
        // A targetId that matches no CaptureTarget's stableId gives null here, so the title falls
        // back to the fixed string.
        val target = CaptureTarget.entries.firstOrNull { it.stableId == photo.targetId }
        val title = target?.let { stringResource(it.label()) } ?: "照片"
        Surface(color = MaterialTheme.colorScheme.surface) {
            // The click handler is remembered per row, keyed on its inputs.
            val measureClick = remember(angle, scope, context, vm, photo, record) {
                AnglePickerSelect(angle, vm, photo, record, scope, context, crop, message)
            }
            // The clickable modifier comes before padding, so the whole row, padding included,
            // responds to taps.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = measureClick).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val thumbPath = vm.photoPath(photo.thumbnailPath)
                PhotoImage(thumbPath, title, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
                // weight(1f) gives the text column all the width left after the thumbnail and
                // spacing.
                Column(Modifier.weight(1f)) {
                    Text(L(title), fontWeight = FontWeight.Bold)
                    Text(
                        localizedDate(localRecordDay(record.record.createdAt)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (photo.targetId.contains("profile")) Surface(Modifier.size(10.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) { }
            }
        }
        // The start inset is 14 row padding + 56 thumbnail + 12 spacing = 82dp, which lines the
        // divider up with the text column.
        HorizontalDivider(Modifier.padding(start = 82.dp))
    }
}
