/*
 * Shows a bottom sheet for turning saved photos of one angle into a timelapse video. The user
 * picks a target, a start and end photo, a pace and an enhance switch, then renders, shares or
 * saves the result. The chosen target and range come from the domain helpers over `state.saved`. A
 * `LaunchedEffect` writes the resolved endpoints back into saveable state. `outputPath` is the
 * switch between the editing view and the result view: every option change clears it so a stale
 * video is never offered. Rendering and album saves run on `rememberCoroutineScope`, and the
 * `renderingOptions` and `saving` flags keep each to one at a time.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.selbenor.android.R
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.TimelapseOptions
import com.selbenor.android.domain.TimelapsePace
import com.selbenor.android.domain.timelapseCandidates
import com.selbenor.android.domain.timelapseRange
import com.selbenor.android.domain.timelapseTargets
import java.io.File
import java.util.concurrent.CancellationException
import com.selbenor.android.platform.PhotoLibraryExporter
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Milliseconds each photo stays on screen at this pace. */
private val TimelapsePace.frameDurationMs: Int get() = (seconds * 1000).roundToInt()

/** The range rows name each photo by its day, as the comparison date buttons do. */
private val ComparisonItem.label: String get() = comparisonDate(this)

/** Offers the rendered video to other apps through the system share sheet. */
private fun shareRenderedVideo(context: Context, video: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.share", video)
    val send = Intent(Intent.ACTION_SEND).setType("video/mp4")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, L("分享")))
}

/**
 * Shared by the dialog below, so the unlock requirement reads the same wherever it is shown.
 */
private const val timelapsePhotosRequirement = "同一角度至少需要 5 个不同日期的照片。继续按相同角度记录就会解锁。"

/**
 * Informational dialog with a single button; both that button and an outside dismiss call
 * `onDismiss`, so the caller alone decides when it disappears.
 */
@Composable
fun TimelapsePhotosRequiredDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("还不能制作延时视频") },
        text = { Text(timelapsePhotosRequirement) },
    )
}

/**
 * The initial ids only seed saveable state on first composition. Later changes to these arguments
 * are ignored because `rememberSaveable` keeps its stored value.
 */
@Composable
fun TimelapseBuilder(
    state: RecordsState,
    vm: RecordsViewModel,
    initialTargetId: String? = null,
    initialStartId: String? = null,
    initialEndId: String? = null,
    close: () -> Unit,
) {
    // `require()` is used as a Boolean gate before every paid action, and `enabled` only chooses
    // labels and the automatic album write.
    val access = rememberProAccess()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when the saved list instance changes, not on every recomposition.
    val targets = remember(state.saved) { timelapseTargets(state.saved) }
    var selectedTargetId by rememberSaveable { mutableStateOf(initialTargetId.orEmpty()) }
    // Falls back to the first target when the stored id is empty or no longer present. It is null
    // only when there are no targets, which selects the empty-state card further down.
    val target = targets.firstOrNull { it.stableId == selectedTargetId } ?: targets.firstOrNull()
    // Keyed on both the saved list and the resolved target, so switching targets rebuilds the
    // candidate list.
    val candidates = remember(state.saved, target) {
        target?.let { timelapseCandidates(state.saved, it) }.orEmpty()
    }
    var startId by rememberSaveable { mutableStateOf(initialStartId) }
    var endId by rememberSaveable { mutableStateOf(initialEndId) }
    // Derived on every recomposition from the candidates and the two stored ids. Null or stale ids
    // are left to `timelapseRange` to resolve.
    val range = timelapseRange(candidates, startId, endId)
    var pace by rememberSaveable { mutableStateOf(TimelapsePace.MEDIUM) }
    var autoEnhance by rememberSaveable { mutableStateOf(true) }
    // Rebuilt each recomposition; the render click captures the value current at that moment, and
    // a later change cancels a running render rather than altering it.
    val options = TimelapseOptions(pace, autoEnhance)
    // Resolved here because `stringResource` needs composition; the same title is reused as the
    // suggested file name when saving.
    val targetTitle = target?.let { stringResource(it.label()) }.orEmpty()
    // Plain `remember` state: the job, progress, errors and the saving flag reset if the screen is
    // recreated. `outputPath` is saveable, so a finished video survives recreation.
    var renderJob by remember { mutableStateOf<Job?>(null) }
    val renderingState = remember { mutableStateOf(false) }
    var renderingOptions by renderingState
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val outputState = rememberSaveable { mutableStateOf<String?>(null) }
    var outputPath by outputState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // Runs whenever the target or the range endpoints change. It stores the resolved target id and
    // the actual first and last photo ids, so the saved state matches what the rows display. After
    // a target switch it fills the endpoints that the menu reset to null.
    LaunchedEffect(target, range.firstOrNull()?.id, range.lastOrNull()?.id) {
        target?.let { selectedTargetId = it.stableId }
        startId = range.firstOrNull()?.id
        endId = range.lastOrNull()?.id
    }

    // Saves the rendered video to the photo album, one save at a time.
    fun saveAlbum() {
        // The permission gate comes first; with no rendered path nothing happens, and a second
        // call while `saving` is true is ignored.
        if (access.require()) {
            outputPath?.let { path ->
                val video = File(path)
                if (!saving) {
                    // Set before launching so a rapid second tap sees the flag at once.
                    saving = true
                    scope.launch {
                        try {
                            // File I/O runs off the main thread; state writes after it happen back
                            // on the scope's dispatcher.
                            withContext(Dispatchers.IO) { PhotoLibraryExporter.exportVideo(context, video) }
                            message = "视频已保存到相册 YaJi。"
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            message = "保存没有完成，请检查照片权限和存储空间。"
                        } finally {
                            saving = false
                        }
                    }
                }
            }
        }
    }

    // Used only below Android Q: on grant it retries the album save, otherwise it shows a message
    // asking for the permission.
    val writePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            saveAlbum()
        } else {
            message = "请允许相册写入权限后重试。"
        }
    }
    // On Q and newer, the user picks the destination through the system document picker, and the
    // file is copied into the returned URI.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        val video = outputPath?.let(::File)
        // A null URI means the picker was cancelled, so nothing is written.
        if (uri != null && video != null && access.require()) scope.launch {
            saveTimelapseFile(savingState, context, uri, video, messageState)
        }
    }
    // Dismissing the sheet cancels any running render before closing, so no render coroutine
    // outlives the sheet.
    ModalBottomSheet(
        onDismissRequest = {
            renderJob?.cancel()
            close()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("延时视频", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            }
            // No target means no angle has enough photos yet, so only the explanatory card is
            // shown and no controls.
            if (target == null) {
                Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(26.dp), modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "同一角度至少有 5 个不同日期的照片后，就可以在这里制作延时视频。",
                        modifier = Modifier.padding(18.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // A null title draws the section without a heading.
                TimelapseSection(null) {
                    TimelapseMenuRow(
                        label = "对象",
                        value = targetTitle,
                    ) { dismiss ->
                        targets.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(stringResource(item.label())) },
                                onClick = {
                                    selectedTargetId = item.stableId
                                    renderJob?.cancel()
                                    startId = null
                                    endId = null
                                    outputPath = null
                                    progress = 0f
                                    dismiss()
                                },
                            )
                        }
                    }
                }
                TimelapseSection("范围") {
                    // Every candidate is offered for the start, including ones after the current
                    // end; how such a pair resolves is left to `timelapseRange`.
                    TimelapseMenuRow(label = "起始", value = range.firstOrNull()?.label.orEmpty()) { dismiss ->
                        candidates.forEach { item ->
                            DropdownMenuItem(text = { Text(item.label) }, onClick = {
                                startId = item.id
                                renderJob?.cancel()
                                outputPath = null
                                progress = 0f
                                dismiss()
                            })
                        }
                    }
                    TimelapseInfo("照片", "${range.size} 张")
                    TimelapseMenuRow(label = "结束", value = range.lastOrNull()?.label.orEmpty()) { dismiss ->
                        candidates.forEach { item ->
                            DropdownMenuItem(text = { Text(item.label) }, onClick = {
                                endId = item.id
                                renderJob?.cancel()
                                outputPath = null
                                progress = 0f
                                dismiss()
                            })
                        }
                    }
                }
                TimelapseSection("输出") {
                    // Each option change cancels a running render and clears the output and
                    // progress, the same as in the target and range menus.
                    TimelapseMenuRow(label = "节奏", value = "${pace.frameDurationMs} ms / 帧") { dismiss ->
                        TimelapsePace.entries.forEach { item ->
                            DropdownMenuItem(text = { Text("${item.frameDurationMs} ms / 帧") }, onClick = {
                                pace = item
                                renderJob?.cancel()
                                outputPath = null
                                progress = 0f
                                dismiss()
                            })
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("自动增强", Modifier.weight(1f))
                        // Toggling also discards the rendered video, because enhancement changes
                        // the output.
                        Switch(autoEnhance, { autoEnhance = it; renderJob?.cancel(); outputPath = null; progress = 0f })
                    }
                    TimelapseInfo("画幅", "9:16 竖屏")
                    TimelapseInfo("文件", "H.264 / MP4")
                }
                // Three mutually exclusive views: progress while rendering, the generate button
                // when nothing is rendered, and the result with its actions.
                if (renderingOptions) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        LoadingIndicator()
                        Column {
                            // Progress is a 0–1 fraction; for example 0.456 × 100 = 45.6, which
                            // rounds to 46%.
                            Text("正在生成 ${(progress * 100).roundToInt()}%", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                            LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(112.dp))
                        }
                    }
                } else if (outputPath == null) {
                    // Enabled only when the range holds at least two photos, the fewest that can
                    // form a sequence.
                    Button(
                        onClick = {
                            if (!renderingOptions && access.require()) {
                                renderingOptions = true
                                error = null
                                progress = 0f
                                // Any earlier job is cancelled before the new one is stored, so
                                // only one render updates `progress`.
                                renderJob?.cancel()
                                renderJob = scope.launch {
                                    // The encoder's progress goes into `progress`; a failure sets
                                    // `error`, and `renderingOptions` is cleared on every exit.
                                    generateTimelapse(context, range, targetTitle, options, target, vm, progressState, outputState, errorState, renderingState)
                                    val rendered = outputPath?.let(::File) ?: return@launch
                                    // Forced to 1 after success so the bar ends full whatever the
                                    // last callback reported.
                                    progress = 1f
                                    // Only pro users get an automatic album write. A failed write
                                    // leaves `message` null, so no dialog appears.
                                    if (access.enabled) {
                                        val saved = withContext(Dispatchers.IO) { runCatching { PhotoLibraryExporter.exportVideo(context, rendered) }.isSuccess }
                                        message = if (saved) "视频已保存到相册 YaJi。" else null
                                    }
                                }
                            }
                        },
                        enabled = range.size >= 2,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                    ) {
                        Text("生成视频")
                    }
                } else {
                    // A 9:16 placeholder matching the output frame, shown instead of a player.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(9f / 16f)
                            .clip(RoundedCornerShape(24.dp))
                            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Icon(painterResource(R.drawable.ic_video), null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.primary)
                            Text("视频已生成", fontWeight = FontWeight.Bold)
                            // Duration is photos × frame time. For example, 12 photos at 250 ms
                            // gives 3000 ms / 1000 = 3.0 seconds after `%.1f` formatting.
                            Text("${range.size} 张照片 · ${"%.1f".format(range.size * pace.frameDurationMs / 1000f)} 秒", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // This branch is reached only when `outputPath` is non-null, which the
                        // `!!` relies on.
                        Button(
                            onClick = { shareRenderedVideo(context, File(outputPath!!)) },
                            enabled = !saving,
                            modifier = Modifier.weight(1f).height(54.dp),
                        ) { Text("分享") }
                        Button(
                            onClick = {
                                if (access.require()) {
                                    // Q and newer go through the document picker; older versions
                                    // need the storage permission before `saveAlbum`, requesting
                                    // it when it is missing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        saveFile.launch("${targetTitle} 延时视频.mp4")
                                    } else {
                                        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                                            saveAlbum()
                                        } else writePermission.launch(permission)
                                    }
                                }
                            },
                            enabled = !saving,
                            modifier = Modifier.weight(1f).height(54.dp),
                        ) {
                            // The spinner replaces the label while a save runs, and all three
                            // actions are disabled until `saving` clears.
                            if (saving) LoadingIndicator(color = MaterialTheme.colorScheme.onPrimary)
                            else Text(if (access.enabled) "保存" else "解锁后保存")
                        }
                    }
                    // Deletes the file and clears the path, which returns the sheet to the
                    // generate button with progress reset.
                    OutlinedButton(
                        onClick = {
                            File(outputPath!!).delete()
                            outputPath = null
                            progress = 0f
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !saving,
                    ) { Text("重新生成") }
                }
            }
        }
    }
    (error ?: message)?.let { text ->
        AlertDialog(
            onDismissRequest = {
                error = null
                message = null
            },
            confirmButton = {
                TextButton(onClick = {
                    error = null
                    message = null
                }) { Text("知道了") }
            },
            text = { Text(L(text)) },
        )
    }
}
/**
 * Groups rows on one rounded surface under an optional heading; the content lambda gets
 * `ColumnScope` so rows stack inside it.
 */
@Composable private fun TimelapseSection(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (title != null) Text(L(title), Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), color = MaterialTheme.colorScheme.surface) { Column(content = content) }
    }
}
/**
 * Each row keeps its own `expanded` flag. The content receives a dismiss callback that closes the
 * menu, which item handlers call after applying a choice.
 */
@Composable private fun TimelapseMenuRow(label: String, value: String, content: @Composable ColumnScope.(() -> Unit) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The `Box` anchors the dropdown to this row, so the menu opens beneath the tapped entry.
    Box {
        Surface(onClick = { expanded = true }, color = MaterialTheme.colorScheme.surface) {
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(L(label), Modifier.weight(1f))
                Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                Icon(painterResource(R.drawable.ic_chevrons), null, Modifier.padding(start = 6.dp).size(14.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
        // Dismissing from outside closes the menu without running any item handler.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) { AppLanguageScope { content { expanded = false } } }
    }
}
/**
 * A read-only label and value row laid out like the menu rows but with no click action.
 */
@Composable private fun TimelapseInfo(label: String, value: String) = Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) { Text(L(label), Modifier.weight(1f)); Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
