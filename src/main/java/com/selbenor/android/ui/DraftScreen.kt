/*
 * Picks which screen to show for a capture session based on its state, and otherwise shows a
 * scrollable draft list with a pinned action bar. The session is read from RecordsState. A pending
 * item takes precedence over the step, and the review step splits on whether an existing record is
 * being edited. Every action goes back through RecordsViewModel, and the composable keeps no state
 * of its own.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.domain.CaptureTarget

@Composable
fun DraftScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    pick: (CaptureTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no session nothing is drawn, because the composable returns before emitting any UI.
    val session = state.session ?: return
    // Branch order matters: a pending item opens the photo editor even when the step is CAPTURE or
    // REVIEW.
    when {
        session.pending != null -> PhotoEditorScreen(state, vm, modifier)
        session.step == CaptureStep.CAPTURE -> CaptureScreen(state, vm, pick, modifier)
        session.step == CaptureStep.REVIEW && state.editingOriginalId != null ->
            EditRecordScreen(state, vm, modifier)
        session.step == CaptureStep.REVIEW -> CompleteRecordScreen(state, vm, modifier)
        else -> {
            Column(modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    item { DraftSettings() }
                    // The calendar draft item is shown only when creating a new record, never
                    // while an original is being edited.
                    if (state.calendarDraft && state.editingOriginalId == null) {
                        item { CalendarDraftItem(state, vm) }
                    }
                    item { SessionItem(session, state, vm) }
                }
                Surface(shadowElevation = 6.dp) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        // Submitting needs at least one selected item and no operation in
                        // progress, so an empty selection keeps the button disabled.
                        Button(
                            onClick = vm::startCapture,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            enabled = session.targets.isNotEmpty() && !state.busy,
                            content = { DraftButtonLabel(session) },
                        )
                        val active = state.active
                        // The review shortcut appears only when the active entry has at least one
                        // photo, and a null photo list hides it just like an empty one.
                        if (active != null && !active.photos.isNullOrEmpty()) {
                            TextButton(
                                onClick = { vm.changeStep(CaptureStep.REVIEW) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.busy,
                                content = DraftScreenLambdas.reviewPhotosLabel,
                            )
                        }
                    }
                }
            }
        }
    }
}
