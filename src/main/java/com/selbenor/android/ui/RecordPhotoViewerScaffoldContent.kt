/*
 * Lays out the full-screen photo viewer for one record as a black Scaffold and keeps the hosting
 * dialog's system bars dark. The shared state handles (pager, scope, pending export, result
 * message, deleting id, saving flag) are passed straight to the top bar. The bottom bar receives
 * only the photo list, scope and pager. The page area receives only the photos, view model, saving
 * flag and pager, so any change to these states is made by the child composables.
 */
package com.selbenor.android.ui

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import kotlinx.coroutines.CoroutineScope

// Full-screen black viewer: forces dark system bars on the hosting dialog window.
@Composable
internal fun RecordPhotoViewerScaffoldContent(
    photos: List<PhotoEntity>,
    pager: PagerState,
    scope: CoroutineScope,
    pendingExport: MutableState<String?>,
    result: MutableState<String?>,
    record: RecordWithPhotos,
    busy: Boolean,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    vm: RecordsViewModel,
    deletingId: MutableState<String?>,
    close: () -> Unit,
    saving: MutableState<Boolean>
) {
    // Captured outside SideEffect because composition locals can only be read during composition.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the bar colours are applied again
    // each time the viewer recomposes.
    SideEffect {
        // The cast gives null when the view is not hosted in a dialog window, and then nothing
        // below has any effect.
        val window = (view.parent as? DialogWindowProvider)?.window
        window?.statusBarColor = AndroidColor.BLACK
        window?.navigationBarColor = AndroidColor.BLACK
        // Returning from the SideEffect on a null window stops the insets controller from being
        // asked for a window that does not exist; false appearance gives light icons on the black
        // bars.
        WindowCompat.getInsetsController(window ?: return@SideEffect, view).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
    // Scaffold measures the bars and passes the remaining area to content as padding.
    Scaffold(
            topBar = {
                RecordPhotoViewerTopBar(
                    photos = photos,
                    pager = pager,
                    close = close,
                    saving = saving,
                    record = record,
                    busy = busy,
                    vm = vm,
                    context = context,
                    permission = permission,
                    scope = scope,
                    deletingId = deletingId,
                    pendingExport = pendingExport,
                    result = result
                )()
            },
            bottomBar = { RecordPhotoViewerFab(photos, scope, pager) },
            containerColor = Color.Black,
            content = { padding ->
                RecordPhotoViewerPadding(
                    padding = padding,
                    photos = photos,
                    vm = vm,
                    saving = saving,
                    pager = pager
                )
            }
        )
}
