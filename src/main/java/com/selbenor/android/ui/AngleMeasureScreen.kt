/*
 * The angle tab: a profile photo with three draggable points, the angle at the middle point in
 * degrees, and a loupe while a point is dragged. Without Pro the bundled sample is shown; with
 * Pro the user picks a saved photo (AnglePickerSelect) or an album photo, crops it to 3:4
 * (AngleCropPreview, saveAngleCrop) and measures on it. AngleToolbar holds the source menu and the
 * report export, which draws the annotation with AngleAnnotationRenderer and writes the image to
 * the album.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.composables.icons.lucide.ImagePlus
import com.composables.icons.lucide.Lucide
import com.selbenor.android.domain.AngleMath
import com.selbenor.android.domain.AnglePoint
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.angleLoupe
import com.selbenor.android.platform.AngleAnnotationRenderer
import com.selbenor.android.platform.ComparisonExporter
import com.selbenor.android.platform.PhotoLibraryExporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Photos are cropped to this 3:4 view before measuring. */
private val angleCropTarget = CaptureTarget.PROFILE_RIGHT

/**
 * Two side channels drive the screen: the `crop` state, which opens the crop dialog while it holds
 * a picked photo, and the `message` state, which opens the alert. Photos reach `crop` either from
 * the album launcher here or from a record row in the picker sheet. The toolbar, composed
 * elsewhere, reaches this screen only through flags on AngleViewModel (`importRequested`,
 * `picker`).
 */
@Composable
fun AngleMeasureScreen(
    state: RecordsState,
    model: RecordsViewModel,
    angle: AngleViewModel,
    modifier: Modifier = Modifier,
) {
    val access = rememberProAccess()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Non-null while a decoded photo waits to be cropped. selectAngle fills it, and the crop
    // dialog clears it on cancel or after a successful save.
    val crop = remember { mutableStateOf<AngleCrop?>(null) }
    // Holds an untranslated text. It is passed through L only when the alert shows it, so callers
    // store the source string.
    val message = remember { mutableStateOf<String?>(null) }
    // Without Pro the sample always replaces the image; with Pro it only fills an empty one.
    LaunchedEffect(access.enabled) { loadAngleSample(angle, access) }
    // A cancelled pick gives a null uri and does nothing. Album photos pass null date and aligner
    // details, so a report made from them carries no record line.
    val album = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { selectAngle(angle, scope, context, crop, message, it, null, null, null) }
    }
    // The toolbar only asks for an import; the launcher lives here, beside the crop it fills.
    LaunchedEffect(angle.importRequested) {
        if (angle.importRequested) {
            // The flag is reset before launching. This changes the effect's key, so the next
            // request from the toolbar flips it back to true and runs the effect again. If it
            // stayed true, a second request would not change the key and the picker would not
            // open.
            angle.importRequested = false
            album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    val image = angle.image
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(L("角度"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
        // The spinner shows until the sample or a cropped photo has set `angle.image`.
        if (image == null) CircularProgressIndicator() else {
            AngleCanvas(image, angle)
            // The points are fractions of the image, since the canvas multiplies them by its size.
            // The image's pixel size is passed along with them. A null result is shown as a dash.
            val degrees = AngleMath.degrees(angle.points, image.width, image.height)
            Text(
                if (degrees == null) "—" else LF("角度 %.1f°", degrees),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(L("拖动三个点，中间的点是角的顶点。"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The plans section is offered only to users without Pro.
        if (!access.enabled) ComparisonPlansSection(access::showPlans)
    }
    if (angle.picker) {
        // Profile photos come first, since the angle is measured on a profile.
        val photos = remember(state.saved) {
            // Each photo of each saved record is paired with its record, so a row can pass on that
            // record's date and aligner details. The list is rebuilt only when `state.saved`
            // changes.
            state.saved.flatMap { record -> record.photos.map { record to it } }.sortedWith(ProfileFirstComparator())
        }
        ModalBottomSheet(onDismissRequest = { angle.picker = false }) { AppLanguageScope {
            if (photos.isEmpty()) Text(L("还没有照片"), Modifier.padding(24.dp))
            else LazyColumn {
                // One AngleMeasureItem serves every row; each item calls it with its index into
                // `photos`.
                val row = AngleMeasureItem(photos, angle, scope, context, model, crop, message)
                items(photos.size) { index -> with(row) { invoke(index) } }
            }
        } }
    }
    // The dialog shows as long as a picked photo waits in `crop`.
    crop.value?.let { picked -> AngleCropDialog(picked, access, angle, scope, crop) }
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text(L("知道了")) } },
            text = { Text(L(text)) },
        )
    }
}

/** The photo with the three points joined as a polyline, and a 3x loupe over the dragged one. */
@Composable
private fun AngleCanvas(image: Bitmap, angle: AngleViewModel) {
    // The photo is converted once for each new bitmap, not on every recomposition.
    val bitmap = remember(image) { image.asImageBitmap() }
    // The gesture block under `pointerInput(Unit)` is started once and never restarted. It
    // therefore reads the points and writes changes through these updated-state holders. With
    // captured values it would keep the points and callback of the first composition.
    val latest = rememberUpdatedState(angle.points)
    val onChange = rememberUpdatedState<(List<AnglePoint>) -> Unit> { angle.points = it }
    // Holds the index of the point being dragged, or null. Besides the gesture, it decides whether
    // the loupe is drawn.
    val dragging = remember { mutableStateOf<Int?>(null) }
    val color = MaterialTheme.colorScheme.primary
    // The box takes the photo's own aspect ratio and the image fills it exactly. A fraction of the
    // box is then the same fraction of the photo, with no letterbox offset to correct.
    Box(Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height).clip(RoundedCornerShape(16.dp))) {
        Image(bitmap, L("测量照片"), Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
        Canvas(
            Modifier.matchParentSize().pointerInput(Unit) {
                awaitEachGesture { angleDragGesture(latest, dragging, onChange) }
            }
        ) {
            val points = angle.points.map { Offset(it.x * size.width, it.y * size.height) }
            // The points are joined in list order, so the middle point is the vertex joined to
            // both others.
            val line = Path().apply { points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
            // A wider white stroke under the coloured one keeps the line visible on dark and light
            // photos alike.
            drawPath(line, Color.White, style = Stroke(4.dp.toPx()))
            drawPath(line, color, style = Stroke(2.dp.toPx()))
            points.forEach {
                drawCircle(Color.White, 9.dp.toPx(), it)
                drawCircle(color, 6.dp.toPx(), it)
            }
            dragging.value?.let { index ->
                val target = points[index]
                // angleLoupe derives the loupe's centre, radius, zoom and translation from the
                // dragged point, the canvas size and the screen density.
                val loupe = angleLoupe(target.x, target.y, size.width, size.height, density)
                val circle = Path().apply { addOval(androidx.compose.ui.geometry.Rect(Offset(loupe.x, loupe.y), loupe.radius)) }
                // Inside the circle the whole photo is drawn again at canvas size, scaled by the
                // loupe's zoom about the origin and shifted by its translation. Anything outside
                // the circle is clipped away.
                clipPath(circle) {
                    translate(loupe.translateX, loupe.translateY) {
                        scale(loupe.zoom, Offset.Zero) {
                            drawImage(bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                        }
                    }
                    drawCircle(color, 4.dp.toPx(), Offset(loupe.x, loupe.y))
                }
                // The white ring is drawn after the clip ends, so its stroke is not cut in half at
                // the circle's edge.
                drawCircle(Color.White, loupe.radius, Offset(loupe.x, loupe.y), style = Stroke(2.dp.toPx()))
            }
        }
    }
}

/** Pinch and pan the picked photo into the 3:4 frame, then use it for measuring. */
@Composable
private fun AngleCropDialog(
    picked: AngleCrop,
    access: ProAccess,
    angle: AngleViewModel,
    scope: CoroutineScope,
    crop: MutableState<AngleCrop?>,
) {
    // Keyed on `picked`, so each new photo starts from a fresh adjustment.
    val edit = remember(picked) { mutableStateOf(PhotoAdjustment()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // Back and outside taps are ignored while a save runs, so `crop` keeps the picked photo until
    // saveAngleCrop finishes.
    Dialog(onDismissRequest = { if (!busy.value) crop.value = null }) {
        Column(
            Modifier.clip(RoundedCornerShape(24.dp)).padding(0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.Center) {
                AngleCropPreview(picked.bitmap, busy, angleCropTarget, edit)
            }
            if (error.value) Text(L("照片处理失败，请重试。"), color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { crop.value = null }, enabled = !busy.value) { Text(L("取消")) }
                Button(
                    onClick = {
                        busy.value = true
                        error.value = false
                        scope.launch {
                            // On success the cropped bitmap replaces the measured image and the
                            // points return to their defaults. The picked record's date and
                            // aligner details come along for the report. Clearing `crop` then
                            // closes the dialog.
                            saveAngleCrop(access, { cropped ->
                                angle.image = cropped
                                angle.points = AngleMath.defaults
                                angle.capturedAt = picked.date
                                angle.alignerNumber = picked.number
                                angle.alignerDay = picked.day
                                crop.value = null
                            }, picked.bitmap, angleCropTarget, edit, error, busy)
                        }
                    },
                    enabled = !busy.value,
                ) { AngleCropButtonLabel(busy) }
            }
        }
    }
}

/**
 * Top-bar actions of the angle tab: the photo source menu and the report export menu.
 */
@Composable
fun AngleToolbar(angle: AngleViewModel) {
    val access = rememberProAccess()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exportMenu = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Below Android 10 the report with patient details waits for the storage permission.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) exportAngle(access, angle, scope, context, message, false)
        else message.value = "请允许相册写入权限后重试。"
    }
    Box {
        // Disabled while a decode or an export is running, since both set `angle.busy`.
        IconButton(onClick = { angle.sourceMenu = true }, enabled = !angle.busy) { Icon(Lucide.ImagePlus, L("选择照片")) }
        DropdownMenu(expanded = angle.sourceMenu, onDismissRequest = { angle.sourceMenu = false }) {
            // Choosing the sample clears the record details, so a report made from it carries no
            // date or aligner line.
            DropdownMenuItem(text = { Text(L("示例照片")) }, onClick = {
                angle.sourceMenu = false
                angle.loadSample(true)
                angle.points = AngleMath.defaults
                angle.capturedAt = null
                angle.alignerNumber = null
                angle.alignerDay = null
            })
            DropdownMenuItem(text = { Text(L("从记录中选择")) }, onClick = { angle.sourceMenu = false; angle.picker = true })
            // Only the flag is raised; AngleMeasureScreen sees it and launches the album picker.
            DropdownMenuItem(text = { Text(L("从相册导入")) }, onClick = { angle.sourceMenu = false; angle.importRequested = true })
        }
    }
    Box {
        // Export needs an image to draw on and no other job running.
        IconButton(onClick = { exportMenu.value = true }, enabled = angle.image != null && !angle.busy) {
            Icon(Icons.Rounded.Share, L("导出医生报告"))
        }
        DropdownMenu(expanded = exportMenu.value, onDismissRequest = { exportMenu.value = false }) {
            // The permission launcher is handed down so a menu entry can ask for storage access
            // before exporting.
            AngleExportMenu(access, angle, scope, context, permission, exportMenu, message)
        }
    }
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text(L("知道了")) } },
            text = { Text(L(text)) },
        )
    }
}

/**
 * Decodes the chosen photo off the main thread and offers it for cropping, with the record's date
 * and aligner details when it comes from a record.
 */
internal fun selectAngle(
    angle: AngleViewModel,
    scope: CoroutineScope,
    context: Context,
    crop: MutableState<AngleCrop?>,
    message: MutableState<String?>,
    uri: Uri,
    createdAt: Long?,
    alignerNumber: Int?,
    alignerDay: Int?,
) {
    // Busy is set before the coroutine starts, so the toolbar buttons disable at once. The finally
    // block clears it after success, failure or cancellation.
    angle.busy = true
    scope.launch {
        try {
            val bitmap = withContext(Dispatchers.IO) { decodeAnglePhoto(context, uri) }
            crop.value = AngleCrop(bitmap, createdAt, alignerNumber, alignerDay)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            message.value = "无法读取这张照片。"
        } finally {
            angle.busy = false
        }
    }
}

/** Reads the photo at most 2048 px on its long edge, so large originals fit in memory. */
private fun decodeAnglePhoto(context: Context, uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the size. If the stream cannot be opened, the size fields keep a
    // value that is not positive, the sample stays 1, and the second open fails below.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample doubles while the long edge at twice the sample would still reach 2048. A 6000 px
    // edge stops at sample 2 and decodes to 3000 px. A 3000 px edge keeps sample 1. The decoded
    // long edge therefore stays below 4096 px.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // A fresh stream is opened because the first was consumed by the bounds pass. A null stream or
    // a failed decode throws, and selectAngle turns that into its message.
    return requireNotNull(context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }) { "Unreadable photo" }
}

/**
 * Writes the doctor's report: the annotated photo goes to the album, with the record's date and
 * aligner line only when [anonymous] is false. Needs Pro.
 */
internal fun exportAngle(
    access: ProAccess,
    angle: AngleViewModel,
    scope: CoroutineScope,
    context: Context,
    message: MutableState<String?>,
    anonymous: Boolean,
) {
    // With no image nothing happens. Without Pro, access.require() returns false and the export
    // stops.
    val image = angle.image ?: return
    if (!access.require()) return
    // The points and details are read now, before the coroutine starts. Edits made while the
    // export runs do not change the report.
    val points = angle.points
    // The anonymous variant passes null details, so the watermark gets no date or aligner line.
    val capturedAt = if (anonymous) null else angle.capturedAt
    val alignerNumber = if (anonymous) null else angle.alignerNumber
    val alignerDay = if (anonymous) null else angle.alignerDay
    angle.busy = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                val report = AngleAnnotationRenderer.render(image, points)
                // The rendered report is written to a temporary file only so PhotoLibraryExporter
                // can read it. The finally block deletes that file and frees the bitmap whether or
                // not the album write succeeded.
                val file = ComparisonExporter.output(context, "jpg")
                try {
                    file.outputStream().use { report.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                    PhotoLibraryExporter.export(context, listOf(file), capturedAt, alignerNumber, alignerDay)
                } finally {
                    file.delete()
                    report.recycle()
                }
            }
            // This runs back on the caller's dispatcher once the IO block has finished without
            // throwing.
            message.value = "报告已保存到相册 YaJi。"
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure, from rendering, the temporary file or the album write, ends in
            // this single message.
            message.value = "报告没有导出，请检查相册权限和存储空间。"
        } finally {
            angle.busy = false
        }
    }
}
