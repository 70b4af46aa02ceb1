/*
 * Shows a share button for a comparison. The button opens a menu for generating a timelapse video,
 * or opens a requirements dialog when no saved photo qualifies. Three local flags control the
 * menu, the dialog and the builder. The video path also needs access.require() to return true
 * before TimelapseBuilder is shown with the selection's ids.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.timelapseTargets

@Composable
fun ComparisonExportActions(
    state: RecordsState,
    selection: ComparisonSelection,
    vm: RecordsViewModel,
) {
    val access = rememberProAccess()
    var menu by remember { mutableStateOf(false) }
    var showVideo by remember { mutableStateOf(false) }
    var showRequirements by remember { mutableStateOf(false) }
    // Recomputed only when state.saved changes, so the timelapse target scan does not repeat on
    // every recomposition.
    val hasVideoPhotos = remember(state.saved) { timelapseTargets(state.saved).isNotEmpty() }

    Box(contentAlignment = Alignment.TopStart) {
        // With no timelapse targets, a tap skips the menu and goes straight to the requirements
        // dialog.
        FilledTonalIconButton(
            onClick = { if (hasVideoPhotos) menu = true else showRequirements = true },
            modifier = Modifier.padding(end = 12.dp).size(44.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Icon(
                Icons.Rounded.Share,
                contentDescription = "Share comparison",
                modifier = Modifier.size(24.dp),
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text("Generate video") },
                onClick = {
                    menu = false
                    when {
                        // Checked again here, so if there are no targets the dialog shows instead
                        // of the builder.
                        !hasVideoPhotos -> showRequirements = true
                        // The builder opens only if require() returns true; otherwise only the
                        // menu closes.
                        access.require() -> showVideo = true
                    }
                },
            )
        }
    }
    // Dismissing the dialog clears its flag, which removes the dialog from composition.
    if (showRequirements) TimelapsePhotosRequiredDialog { showRequirements = false }
    if (showVideo) {
        val targetId = selection.targetId
        val earlierId = selection.earlierId
        val laterId = selection.laterId
        // The close callback resets showVideo, which takes the builder out of composition.
        TimelapseBuilder(state, vm, targetId, earlierId, laterId) { showVideo = false }
    }
}
