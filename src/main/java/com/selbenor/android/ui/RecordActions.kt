/*
 * Renders a round share button whose menu shares the active record. Choosing the menu item prunes
 * old cached copies, calls BrandWatermark.write once per photo on the IO dispatcher, turns each
 * output file into a FileProvider URI, and opens a system chooser with a text summary. The
 * `preparing` flag keeps the button disabled while that coroutine runs. Any exception in it
 * becomes a message shown in a dialog until dismissed.
 */
package com.selbenor.android.ui

import android.content.ClipData
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.selbenor.android.platform.BrandWatermark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable fun RecordActions(
    state: RecordsState,
    vm: RecordsViewModel
) {
    // `expanded` shows the menu, `preparing` marks a share in progress, and a non-null `error`
    // opens the dialog at the bottom.
    var expanded by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving it cancels a share that is still being
    // prepared.
    val scope = rememberCoroutineScope()
    Box(contentAlignment = Alignment.TopStart) {
        // Disabled while the view model state is busy or a share is being prepared, so a second
        // tap cannot start an overlapping job.
        FilledTonalIconButton(
            onClick = { expanded = true },
            enabled = !state.busy && !preparing,
            modifier = Modifier.padding(end = 12.dp).size(44.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Icon(
                Icons.Outlined.IosShare,
                contentDescription = "更多操作",
                modifier = Modifier.size(20.dp)
            )
        }
        DropdownMenu(expanded, { expanded = false }) {
            // The menu closes first. With no active record it returns before `preparing` is set,
            // so the button stays enabled.
            DropdownMenuItem(
                text = { Text("分享记录") },
                leadingIcon = { Icon(Icons.Outlined.Share, null) },
                onClick = {
                    expanded = false
                    val active = state.active ?: return@DropdownMenuItem
                    preparing = true
                    scope.launch {
                        try {
                            // File work runs on the IO dispatcher. After withContext returns, the
                            // intent is built and started back on the scope's own dispatcher.
                            val uris = withContext(Dispatchers.IO) {
                                val share = File(context.cacheDir, "shared-records").apply { mkdirs() }
                                // Drop shared copies older than a day
                                share.listFiles()
                                    ?.filter { it.isFile && System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1_000L }
                                    ?.forEach { it.delete() }
                                // Outputs are named by photo id, so sharing the same photo again
                                // overwrites its earlier copy. A record with no photos yields an
                                // empty list.
                                active.photos.map { photo ->
                                    val output = File(share, "${photo.id}.jpg")
                                    val source = File(vm.photoPath(photo.relativePath))
                                    BrandWatermark.write(source, output, active.record.createdAt, active.record.alignerNumber, active.record.alignerDay)
                                    // The authority must match a FileProvider declared for it.
                                    // Otherwise this throws and the catch below shows the error.
                                    FileProvider.getUriForFile(context, "${context.packageName}.share", output)
                                }
                            }
                            // The first line is always "YAJI Tool · " plus the date. Observation
                            // titles joined with "、" and the note each follow only when present.
                            val text = buildString {
                                append("YAJI Tool · ${recordDate(active.record.createdAt)}")
                                if (state.observations.isNotEmpty()) append("\n" + state.observations.joinToString("、") { it.title })
                                if (active.record.note.isNotBlank()) append("\n" + active.record.note)
                            }
                            // With no photos this is a text-only ACTION_SEND. Even a single photo
                            // goes out as ACTION_SEND_MULTIPLE with image/jpeg.
                            val intent = Intent(if (uris.isEmpty()) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
                                type = if (uris.isEmpty()) "text/plain" else "image/jpeg"
                                putExtra(Intent.EXTRA_TEXT, text)
                                if (uris.isNotEmpty()) {
                                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                                    // The ClipData holds the same URIs as EXTRA_STREAM, starting
                                    // from the first and adding the rest. This lets the read grant
                                    // flag cover every attached photo.
                                    val clip = ClipData.newUri(context.contentResolver, L("牙记照片"), uris.first())
                                    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                                    clipData = clip
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                            }
                            context.startActivity(Intent.createChooser(intent, L("分享记录")))
                        } catch (_: Exception) {
                            error = "无法准备分享，请重试。"
                        } finally {
                            // Runs after success, failure or cancellation, so the button
                            // re-enables in every case.
                            preparing = false
                        }
                    }
                }
            )
        }
    }
    // Both outside dismissal and the button clear `error`, which removes the dialog.
    error?.let { message -> AlertDialog(
        onDismissRequest = { error = null },
        confirmButton = { TextButton(onClick = { error = null }) { Text("知道了") } },
        text = { Text(L(message)) }
    ) }
}
