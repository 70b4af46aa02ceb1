/*
 * Draws the top bar of a full-screen viewer for one record's photos. The title names the current
 * photo's capture target, the left button closes the viewer, and the right buttons mark that photo
 * for deletion or export it through save. Everything arrives through the constructor, and the bar
 * reports back only by writing the shared MutableState holders or by calling close, save or the
 * permission launcher. It rereads pager.currentPage on every click, so it always acts on the photo
 * being shown.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import kotlinx.coroutines.CoroutineScope

internal class RecordPhotoViewerTopBar(
    private val photos: List<PhotoEntity>,
    private val pager: PagerState,
    private val close: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val record: RecordWithPhotos,
    private val busy: Boolean,
    private val vm: RecordsViewModel,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val deletingId: MutableState<String?>,
    private val pendingExport: MutableState<String?>,
    private val result: MutableState<String?>
) {
    /**
     * Each use clamps pager.currentPage into photos' bounds, so a pager left on page 3 of three
     * photos resolves to index 2. photos must not be empty: its lastIndex would be -1, and
     * coerceIn(0, -1) throws.
     */
    @Composable
    operator fun invoke() {
        // The title uses a fixed label when captureTarget gives null for the photo's targetId.
        // While saving, every button is disabled; busy disables delete and save but leaves close
        // enabled.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    captureTarget(photos[pager.currentPage.coerceIn(0, photos.lastIndex)].targetId)
                        ?.let { stringResource(label(it)) }
                        ?: L("\u7167\u7247"),
                    style = MaterialTheme.typography.titleMedium
                )
            },
            navigationIcon = {
                IconButton(onClick = close, enabled = !saving.value) {
                    Icon(Icons.Outlined.Close, contentDescription = L("\u5173\u95ed"))
                }
            },
            actions = {
                if (!record.record.isDraft) {
                    // Shown only for non-draft records. The click only stores the photo id in
                    // deletingId and removes nothing itself.
                    IconButton(
                        onClick = { deletingId.value = photos[pager.currentPage.coerceIn(0, photos.lastIndex)].id },
                        enabled = !saving.value && !busy
                    ) { Icon(Icons.Outlined.Delete, contentDescription = L("\u5220\u9664\u7167\u7247")) }
                }
                IconButton(
                    onClick = {
                        val path = vm.photoPath(photos[pager.currentPage.coerceIn(0, photos.lastIndex)].relativePath)
                        // Before Android 10, writing to shared storage needs the runtime permission first
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The path is parked in pendingExport before the request, and save is
                            // not called on this branch. The export then depends on pendingExport
                            // being handled once the permission result arrives.
                            pendingExport.value = path
                            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            // On Android 10 and later, or when the permission is already granted,
                            // the export goes straight to save, and path is asserted non-null
                            // here.
                            save(scope, saving, context, record, result, path!!)
                        }
                    },
                    enabled = !saving.value && !busy
                ) { Icon(Icons.Outlined.SaveAlt, contentDescription = L("\u4fdd\u5b58\u5230\u76f8\u518c")) }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Black,
                titleContentColor = Color.White,
                actionIconContentColor = MaterialTheme.colorScheme.primary,
                navigationIconContentColor = MaterialTheme.colorScheme.primary
            )
        )
    }
}
