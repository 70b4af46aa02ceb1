/*
 * Renders the last step of a capture session, where the active record is reviewed and then saved.
 * It shows how many targets have photos, the collection time, the treatment type, the target
 * profile, an optional genus choice and the list of observations. All data comes from
 * RecordsState, and every edit goes to RecordsViewModel. The saveable local flags only decide
 * which dialog, editor or bottom sheet is open. The helper composables give the grouped-form look,
 * with colors that switch on LocalYaJiDarkTheme. RecordTimeButtons turns picker results back into
 * epoch millis.
 */
package com.selbenor.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.domain.TreatmentType
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtMost

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompleteRecordScreen(state: RecordsState, vm: RecordsViewModel, modifier: Modifier = Modifier) {
    // With no active record, the function returns before drawing anything, so none of the dialogs
    // or sheets below can show either.
    val active = state.active ?: return
    val chooseTypeState = rememberSaveable { mutableStateOf(false) }
    var chooseType by chooseTypeState
    val editorOpenState = rememberSaveable { mutableStateOf(false) }
    var editorOpen by editorOpenState
    // A null value tells the editor to start a new observation, and a non-null value selects an
    // existing observation to edit; rememberSaveable keeps this choice across configuration
    // changes.
    val observationIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var observationId by observationIdState
    val showPhotosState = rememberSaveable { mutableStateOf(false) }
    var showPhotos by showPhotosState
    // Counts the distinct targets among the session's targets and the targets the photos point to.
    // For example, session targets A, B and C with photos of B and D give {A, B, C, D}, which is
    // 4. With no session, only the photo targets are counted.
    val totalTargets = ((state.session?.targets?.map { it.stableId } ?: emptyList()) + active.photos.map { it.targetId }).distinct().size
    val background = completionBackground()

    Surface(modifier = modifier.fillMaxSize(), color = background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
        ) {
            TopAppBar(
                title = { Text(stringResource(R.string.review_photos)) },
                actions = {
                    DiscardRecordDialog(vm)
                    Button(
                        onClick = vm::save,
                        enabled = active.photos.isNotEmpty() && !state.busy,
                    ) { Text(L("保存")) }
                    Spacer(Modifier.width(8.dp))
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                val total = totalTargets
                // Counts photos, not distinct targets, so the count is capped at the total. For
                // example, 5 photos over 4 targets shows "4/4" instead of "5/4".
                Text("${total.coerceAtMost(active.photos.size)}/$total", modifier = Modifier.padding(start = 4.dp, end = 4.dp), style = MaterialTheme.typography.labelLarge)
                LinearProgressIndicator(progress = { if (total == 0) 0f else total.coerceAtMost(active.photos.size) / total.toFloat() }, modifier = Modifier.weight(1f).height(12.dp))
                Spacer(Modifier.width(8.dp))
                TextButton(
                    enabled = !state.busy,
                    onClick = { showPhotos = true },
                ) {
                    Icon(Icons.Filled.PhotoLibrary, contentDescription = null, modifier = Modifier.size(20.dp))
                    Text(stringResource(R.string.check_photos), modifier = Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelLarge)
                }
            }
            // The form sections are the items of CompleteRecordScreenContent.
            Box(Modifier.weight(1f)) {
                CompleteRecordScreenContent(active, state, vm, showPhotosState, totalTargets, chooseTypeState, observationIdState, editorOpenState)()
            }
        }
    }

    // Lists every TreatmentType. Picking one applies it and closes the dialog, while the confirm
    // slot only cancels.
    if (chooseType) AlertDialog(onDismissRequest = { chooseType = false }, confirmButton = { AppLanguageScope { TextButton(onClick = { chooseType = false }) { Text(stringResource(R.string.cancel)) } } }, title = { AppLanguageScope { Text(stringResource(R.string.treatment_type)) } }, text = { AppLanguageScope { Column { TreatmentType.entries.forEach { type -> TextButton(onClick = { vm.changeTreatment(type); chooseType = false }, modifier = Modifier.fillMaxWidth()) { TreatmentTypeOption(state, type) } } } } })
    // The editor gets the observation that matches observationId, or null for a new one. Delete
    // removes something only when an id is set, so deleting an unsaved observation just closes the
    // editor.
    if (editorOpen) ObservationEditor(state.treatmentType, state.observations.firstOrNull { it.id == observationId }, { editorOpen = false }, { vm.putObservation(it); editorOpen = false }, { observationId?.let(vm::removeObservation); editorOpen = false })
    if (showPhotos) {
        ModalBottomSheet(onDismissRequest = { showPhotos = false }) { AppLanguageScope {
            Text(stringResource(R.string.check_photos), modifier = Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge)
            // weight(1f, fill = false) lets the list shrink to fit its content while leaving the
            // buttons below on screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false), contentPadding = PaddingValues(16.dp)) {
                val sortedPhotos = active.photos.sortedBy { it.id }
                // Keys are photo ids, so each item keeps its state when the list changes.
                items(sortedPhotos.size, key = { sortedPhotos[it].id }) { CompleteRecordPhotoItem(sortedPhotos, it, vm, showPhotosState, state) }
            }
            // Closes the sheet and sends the flow back to the SELECT capture step, unless the view
            // model is busy.
            TextButton(onClick = {
                showPhotos = false
                vm.changeStep(CaptureStep.SELECT)
            }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(L("返回选择角度"), maxLines = 2) }
            TextButton(onClick = { showPhotos = false }, modifier = Modifier.fillMaxWidth()) { Text(L("关闭")) }
        } }
    }
}

@Composable
fun completionBackground(): Color {
    val colors = MaterialTheme.colorScheme
    // Dark theme uses the scheme's background; light theme uses a fixed light gray.
    return if (LocalYaJiDarkTheme.current) colors.background else Color(0xFFF2F2F7)
}

@Composable
fun formSecondaryColor(): Color {
    val colors = MaterialTheme.colorScheme
    return if (LocalYaJiDarkTheme.current) colors.onSurfaceVariant else Color(0xFF8E8E93)
}

@Composable
fun formDividerColor() = if (LocalYaJiDarkTheme.current) MaterialTheme.colorScheme.outlineVariant else Color(0xFFE5E5EA)

@Composable
internal fun FormGroup(content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Each group is a card with 24dp rounded corners: white in light theme, surfaceContainer in
    // dark. Children are padded 16dp horizontally.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = if (LocalYaJiDarkTheme.current) colors.surfaceContainer else Color.White) {
        Column(modifier = Modifier.padding(horizontal = 16.dp), content = content)
    }
}

@Composable
internal fun FormLabel(text: String) {
    // Section labels share the secondary color, so they change with the theme.
    Text(text = text, modifier = Modifier.padding(start = 16.dp, top = 12.dp), style = MaterialTheme.typography.titleSmall, color = formSecondaryColor())
}

@Composable
fun RecordTimeButtons(millis: Long, enabled: Boolean, onChange: (Long) -> Unit) {
    val context = LocalContext.current
    // The same system zone both displays the stored millis and converts picked values back, so an
    // unchanged pick gives the same instant.
    val zone = ZoneId.systemDefault()
    val value = Instant.ofEpochMilli(millis).atZone(zone)
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(stringResource(R.string.record_time), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Picked times are capped at the current moment.
            FilledTonalButton(
                enabled = enabled,
                onClick = {
                    DatePickerDialog(context, { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).atTime(value.toLocalTime()).atZone(zone).toInstant().toEpochMilli().coerceAtMost(System.currentTimeMillis())) }, value.year, value.monthValue - 1, value.dayOfMonth).apply {
                        // maxDate blocks future days in the calendar, but a later time on today's
                        // date can still come through, which is why the result is also capped.
                        datePicker.maxDate = System.currentTimeMillis()
                    }.show()
                },
            ) { Text(localizedDate(value.toLocalDate())) }
            FilledTonalButton(
                enabled = enabled,
                onClick = {
                    TimePickerDialog(context, { _, hour, minute -> onChange(value.toLocalDate().atTime(LocalTime.of(hour, minute)).atZone(zone).toInstant().toEpochMilli().coerceAtMost(System.currentTimeMillis())) }, value.hour, value.minute, true).show()
                },
            ) { Text(value.format(DateTimeFormatter.ofPattern("HH:mm", appLocale()))) }
        }
    }
}
