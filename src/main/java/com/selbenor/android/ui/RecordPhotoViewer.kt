/*
 * Shows a record's photos in a full-screen, swipeable viewer with pinch zoom, per-photo deletion
 * and saving to the device album. Photos are ordered by capture target, and the pager's current
 * page drives the counter, the hint text and the delete and save actions. Saving runs saveToAlbum
 * off the main thread, first asking for storage permission on API 28 and below. While `saving` is
 * true, closing, repeat saves and delete are all blocked. Deletion goes through a confirmation
 * dialog and vm.deletePhoto, and every outcome is reported through one shared message dialog.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.selbenor.android.data.RecordWithPhotos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecordPhotoViewer(record: RecordWithPhotos, initialId: String, vm: RecordsViewModel, busy: Boolean = false, close: () -> Unit) {
    // Photos whose targetId gives no capture target sort last via Int.MAX_VALUE, and sortedBy is
    // stable, so those keep their original relative order.
    val photos = record.photos.sortedBy { captureTarget(it.targetId)?.ordinal ?: Int.MAX_VALUE }
    if (photos.isEmpty()) return
    // indexOfFirst returns -1 when initialId is not among the photos, so the viewer then opens on
    // page 0 instead of an invalid index.
    val initialPage = photos.indexOfFirst { it.id == initialId }.coerceAtLeast(0)
    // The page-count lambda reads photos.size, so the pager follows the list built on each
    // composition.
    val pager = rememberPagerState(initialPage) { photos.size }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null id opens the delete confirmation dialog for that photo; null hides it.
    var deletingId by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the path across the permission request, because the result arrives later in the
    // launcher callback.
    var pendingSavePath by remember { mutableStateOf<String?>(null) }

    fun save(path: String) {
        // Guards against a second save coroutine when the button is tapped again before the first
        // finishes.
        if (saving) return
        saving = true
        scope.launch {
            try {
                // Any exception from the album write ends in the failure message, and finally
                // always clears `saving` so the button is enabled again.
                withContext(Dispatchers.IO) { saveRecordPhotoToLibrary(context, path, record) }
                message = "已保存到相册"
            } catch (e: Exception) {
                message = "无法保存到相册，请检查权限和存储空间。"
            } finally {
                saving = false
            }
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // On grant, saves the path recorded before the request; on denial, shows the permission
        // message instead.
        if (it) pendingSavePath?.let(::save) else message = "相册权限未开启。"
        // Cleared in both cases so a later grant cannot save a stale path.
        pendingSavePath = null
    }
    // Back and outside dismissal are ignored while a save is running; disabling the platform width
    // lets the dialog cover the whole screen.
    Dialog(onDismissRequest = { if (!saving) close() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Box(Modifier.fillMaxSize()) {
                // The top and bottom padding leave room for the toolbar row and the bottom hint
                // and save column drawn over the pager.
                HorizontalPager(pager, Modifier.fillMaxSize().statusBarsPadding().padding(top = 56.dp, bottom = 112.dp)) { page ->
                    var scale by remember(page) { mutableFloatStateOf(1f) }
                    var offsetX by remember(page) { mutableFloatStateOf(0f) }
                    var offsetY by remember(page) { mutableFloatStateOf(0f) }
                    // If the file cannot be decoded, the page returns early and stays blank.
                    Image(
                        BitmapFactory.decodeFile(vm.photoPath(photos[page].relativePath))?.asImageBitmap() ?: return@HorizontalPager,
                        captureTarget(photos[page].targetId)?.let { "建议方向：${context.getString(it.instruction())}失败时同目标重拍" } ?: "建议方向见录制规划",
                        Modifier
                            .fillMaxSize()
                            .padding(20.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                translationX = offsetX
                                translationY = offsetY
                            }
                            // An unzoomed photo takes no pan, so a sideways drag turns the page.
                            .transformable(rememberTransformableState { zoom, pan, _ ->
                                scale = (scale * zoom).coerceIn(1f, 4f)
                                // Once zoomed fully out, the offsets snap back to 0 so the
                                // image recenters instead of staying panned.
                                offsetX = if (scale == 1f) 0f else offsetX + pan.x
                                offsetY = if (scale == 1f) 0f else offsetY + pan.y
                            }, canPan = { scale > 1f }),
                        contentScale = ContentScale.Fit,
                    )
                }
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ if (!saving) close() }) { Icon(Icons.Default.Close, "关闭", tint = Color.White) }
                    // Shows a 1-based position, for example page index 0 of 3 photos reads "1/3";
                    // the polite live region announces page changes.
                    Text("${pager.currentPage + 1}/${photos.size}", color = Color.White, modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite })
                    // Captures the id of the photo on screen now, so a later swipe does not change
                    // which photo is deleted.
                    IconButton({ if (!saving) { deletingId = photos[pager.currentPage].id } }) { Icon(Icons.Default.Delete, "删除照片", tint = Color.White) }
                }
                Column(Modifier.fillMaxWidth().navigationBarsPadding().align(Alignment.BottomCenter).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Uses the same hint text as the image's content description, but for the
                    // current page.
                    Text(captureTarget(photos[pager.currentPage].targetId)?.let { "建议方向：${context.getString(it.instruction())}失败时同目标重拍" }?.let(::L) ?: L("建议方向见录制规划"), color = Color.White.copy(alpha = .78f), textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    Button({
                        // Save is blocked while one is already running.
                        if (saving) return@Button
                        val path = vm.photoPath(photos[pager.currentPage].relativePath)
                        // Older Android versions need the storage permission before writing to the album
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Records the current page's path so the callback saves this photo
                            // even if the user swipes during the prompt.
                            pendingSavePath = path
                            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else save(path)
                    }, enabled = !saving && !busy) { if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(L("保存到相册")) }
                }
            }
        }
    }
    // The confirmation dialog is composed after the full-screen Dialog, so it shows above the
    // viewer.
    deletingId?.let { id ->
        AlertDialog(
            onDismissRequest = { if (!busy) deletingId = null },
            title = { Text(L("删除照片？")) },
            text = { Text(L("删除后无法恢复。")) },
            confirmButton = {
                TextButton({
                    // Both callbacks clear the pending id.
                    // On error, the message dialog shows it; on success, the whole viewer closes,
                    // since the record's photo list changed.
                    vm.removeSavedPhoto(id, onFailure = { deletingId = null; message = "删除失败，请稍后重试。" }) {
                        deletingId = null
                        close()
                    }
                }, enabled = !busy) { Text(L("删除")) }
            },
            dismissButton = { TextButton({ deletingId = null }, enabled = !busy) { Text(L("取消")) } },
        )
    }
    // One dialog serves save results, permission denial and delete errors; either dismissal path
    // clears the message.
    message?.let { AlertDialog(onDismissRequest = { message = null }, confirmButton = { TextButton({ message = null }) { Text(L("知道了")) } }, text = { Text(L(it)) }) }
}
