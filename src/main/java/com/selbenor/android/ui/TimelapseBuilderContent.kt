/*
 * Builds the bottom-sheet body for turning a chosen range of comparison photos into a timelapse
 * video, and shows one of four views. A header row holds a close button, the title and, only while
 * no video exists and no work runs, a start button that launches generateTimelapse in the given
 * scope. All state lives in the caller's MutableState holders. The coroutine writes busy,
 * progress, generatedPath and error, and each write recomposes this sheet into the matching branch
 * of the when. Branch order matters: busy wins over a finished path, which wins over the
 * missing-target notice, and the selectors are the fallback.
 */
package com.selbenor.android.ui

import android.content.Context
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.TimelapseOptions
import com.selbenor.android.domain.TimelapsePace
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 变化视频生成。 */
@Composable
fun ColumnScope.GenerateTimelapseSheetContent(
    target: CaptureTarget?,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean?>,
    access: ProAccess,
    generatedPath: MutableState<String?>,
    scope: CoroutineScope,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    targetName: String,
    targets: List<CaptureTarget>,
    targetId: MutableState<String?>,
    startId: MutableState<String?>,
    endId: MutableState<String?>,
    range: List<ComparisonItem>,
    values: List<ComparisonItem>,
    pace: MutableState<TimelapsePace>,
    smooth: MutableState<Boolean>,
    options: TimelapseOptions,
    close: () -> Unit,
    vm: RecordsViewModel,
    job: MutableState<Job?>,
    busy: MutableState<Boolean>,
    progress: MutableFloatState,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    saveMessage: MutableState<String?>,
) {
    // The sheet takes 96% of the available height rather than all of it.
    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.96f)) {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Surface(
                onClick = closeWithJob(close, job),
                modifier = Modifier.align(Alignment.CenterStart),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) { sheetCloseIcon(busy.value) }
            Text(
                L("变化视频"),
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.titleMedium,
            )
            // The start button is removed while busy or once a path exists, so this button cannot
            // launch a second generation over a running or finished one.
            if (generatedPath.value == null && !busy.value) {
                // Generation needs a target and at least two range items; with a one-item range
                // the button is still drawn but disabled.
                val ready = target != null && range.size >= 2
                Surface(
                    onClick = {
                        if (access.require() && target != null) {
                            // 复制当前范围
                            val range2 = range.toList()
                            // The flags are reset before launching, so the next recomposition
                            // shows the progress view at 0% with no stale error from an earlier
                            // attempt.
                            busy.value = true
                            progress.floatValue = 0f
                            error.value = null
                            // The Job is kept in job so closeWithJob can reach it. The coroutine
                            // gets range2, a fresh list from toList, so later selector changes do
                            // not alter the running generation's list.
                            job.value = scope.launch {
                                generateTimelapse(context, range2, targetName, options, target, vm, progress, generatedPath, error, busy)
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    enabled = ready,
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) { comparisonCount(range) }
            }
        }

        when {
            // Busy is tested first, so the progress view stays up even if generatedPath is set
            // before busy is cleared.
            busy.value -> Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
                Text(L("正在生成视频…"), modifier = Modifier.padding(16.dp))
                // Progress is a 0..1 fraction shown as a truncated percent, e.g. 0.375 becomes
                // 37%.
                Text("${(progress.floatValue * 100).toInt()}%")
            }
            generatedPath.value != null -> {
                // The branch condition has just checked that the path is non-null.
                val file = File(requireNotNull(generatedPath.value))
                // The player reference is shared with videoPreview, so the dispose callback below
                // can stop whatever view is playing.
                val player = remember { mutableStateOf<VideoView?>(null) }
                // Keyed on the path, so onDispose runs when the path changes or this branch leaves
                // composition. runCatching drops any exception stopPlayback throws.
                DisposableEffect(file.path) {
                    onDispose {
                        runCatching { player.value?.stopPlayback() }
                    }
                }
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        videoPreview(file, target, player, error)
                    }
                    // Saving, sharing and deleting each take access, so each action is checked
                    // separately rather than once for the whole list.
                    item { saveTimelapseButton(context, permission, access, generatedPath, scope, saving, saveMessage) }
                    item { shareTimelapseButton(access, context, file, error) }
                    item { deleteTimelapseButton(access, saveFile, file, generatedPath, saving) }
                }
            }
            // Reached only when no work runs, nothing is generated and no target is chosen, so the
            // user sees why generation is unavailable.
            target == null -> Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(L("还不能生成视频"), style = MaterialTheme.typography.titleLarge)
                Text(L("同一角度至少需要 5 个不同日期的照片。继续按相同角度记录就会解锁。"), modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                item {
                    // The selectors write straight into the caller's targetId, startId and endId
                    // holders. The caller then supplies the new range and values on the next
                    // composition.
                    targetSelector(
                        targetName = targetName,
                        targets = targets,
                        targetId = targetId,
                        startId = startId,
                        endId = endId,
                    )
                }
                item {
                    rangeSelector(range = range, values = values, startId = startId, endId = endId)
                }
                item { paceSelector(pace = pace, smooth = smooth) }
                // The stats item reads the same range and options that a tap on the start button
                // would use.
                item { rangeStats(range = range, options = options) }
            }
        }
    }
}
