/*
 * The page of a saved record: its date, the first-use help, the info rows (time, aligner, stage,
 * views), the note, the photos, the tags and the delete card. A tapped info row or the note opens
 * its editor; a tapped photo opens the photo viewer; a tapped tag opens the tag editor.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.RecordInfoEdit
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.RecordObservation

@Composable
fun RecordDetailScreen(state: RecordsState, vm: RecordsViewModel, modifier: Modifier = Modifier, onDelete: () -> Unit, onGuide: () -> Unit) {
    val record = state.active ?: return
    val settings = rememberAppSettings()
    val editingField = rememberSaveable { mutableStateOf<String?>(null) }
    val viewingPhoto = rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { RecordDetailTitleItem(record) }
        item { RecordFirstHelpItem(onGuide) }
        item { RecordInfoItem(record, state, editingField, settings)(this) }
        item { RecordNoteItem(state, editingField, record)(this) }
        item { RecordPhotosItem(state, vm, viewingPhoto) }
        item { RecordTagsItem(state, vm) }
        item(content = RecordDetailDeleteSurface(state, onDelete) {
            Text(L("删除记录"), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        })
    }
    editingField.value?.let { field -> RecordInfoEditor(field, record, vm) { editingField.value = null } }
    viewingPhoto.value?.let { id -> RecordPhotoViewer(record, id, vm, state.busy) { viewingPhoto.value = null } }
}

@Composable
internal fun DetailSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FormLabel(L(title))
        FormGroup(content)
    }
}

@Composable
internal fun DetailInfoRow(title: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(L(title), Modifier.weight(1f))
        Text(value, color = formSecondaryColor())
    }
}

/** The photos of the open record by view; a tap hands the photo id on, `editing` adds an adjust button. */
@Composable
internal fun DetailPhotos(state: RecordsState, vm: RecordsViewModel, editing: Boolean, onView: (String) -> Unit) {
    val photos = state.active?.photos.orEmpty().sortedBy { captureTarget(it.targetId)?.ordinal ?: Int.MAX_VALUE }
    Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        photos.forEach { photo ->
            val target = captureTarget(photo.targetId)
            PhotoImage(
                vm.photoPath(photo.thumbnailPath),
                target?.let { androidx.compose.ui.res.stringResource(it.label()) } ?: photo.targetId,
                Modifier.fillMaxWidth().aspectRatio(target?.aspectRatio ?: 1f).clip(RoundedCornerShape(14.dp)).clickable(enabled = !state.busy) { onView(photo.id) },
                crop = true,
            )
            if (editing && target != null) TextButton(onClick = { vm.editPhoto(target) }, enabled = !state.busy) { Text(L("调整照片")) }
        }
    }
}

/** Tags of a saved record; `editing` is false on the record page, where changes are stored at once. */
@Composable
internal fun DetailTags(state: RecordsState, vm: RecordsViewModel, editing: Boolean) {
    var editId by rememberSaveable { mutableStateOf<String?>(null) }
    var open by rememberSaveable { mutableStateOf(false) }
    state.observations.forEach { observation ->
        Row(Modifier.fillMaxWidth().clickable(enabled = !state.busy) { editId = observation.id; open = true }.padding(vertical = 14.dp)) {
            Text(observation.title, Modifier.weight(1f), color = if (observation.requiresAttention) MaterialTheme.colorScheme.error else Color.Unspecified)
            Text(observation.location, color = formSecondaryColor())
        }
        HorizontalDivider(color = formDividerColor())
    }
    TextButton(onClick = { editId = null; open = true }, enabled = !state.busy) { Text(L("添加标签")) }
    if (open) {
        val current = state.observations.firstOrNull { it.id == editId }
        ObservationEditor(
            state.treatmentType,
            current,
            { open = false },
            { value: RecordObservation ->
                if (editing) vm.putObservation(value) else vm.updateSavedObservation(value) { open = false }
                if (editing) open = false
            },
            {
                val id = editId
                if (id != null && editing) vm.removeObservation(id) else if (id != null) vm.updateSavedObservation(null, id)
                open = false
            },
        )
    }
}

/** Edits the field named by the tapped row; the stored record changes once the view model has written it. */
@Composable
private fun RecordInfoEditor(field: String, record: RecordWithPhotos, vm: RecordsViewModel, close: () -> Unit) {
    val item = record.record
    if (field == "时间") {
        AlertDialog(
            onDismissRequest = close,
            title = { Text(L(field)) },
            text = { AppLanguageScope { RecordTimeButtons(item.createdAt, true) { vm.updateSavedInfo(RecordInfoEdit.Time(it), onSaved = close) } } },
            confirmButton = { TextButton(onClick = close) { Text(L("完成")) } },
        )
        return
    }
    var first by remember(field) { mutableStateOf(when (field) { "当前牙套" -> item.alignerNumber?.toString().orEmpty(); "治疗阶段" -> item.treatmentStage.orEmpty(); else -> item.note }) }
    var second by remember(field) { mutableStateOf(item.alignerDay?.toString().orEmpty()) }
    var failed by remember(field) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(L(field)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (field == "当前牙套") {
                    val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
                    OutlinedTextField(first, { first = it.filter(Char::isDigit).take(4) }, label = { Text(L("第几副")) }, keyboardOptions = digits, singleLine = true)
                    OutlinedTextField(second, { second = it.filter(Char::isDigit).take(5) }, label = { Text(L("第几天")) }, keyboardOptions = digits, singleLine = true)
                } else OutlinedTextField(first, { first = it }, minLines = if (field == "备注") 3 else 1)
                if (failed) Text(L("无法保存设置"), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val edit = when (field) {
                    "当前牙套" -> RecordInfoEdit.Aligner(first.toIntOrNull(), second.toIntOrNull())
                    "治疗阶段" -> RecordInfoEdit.Stage(first)
                    else -> RecordInfoEdit.Note(first)
                }
                vm.updateSavedInfo(edit, onFailure = { failed = true }, onSaved = close)
            }) { Text(L("保存")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(L("取消")) } },
    )
}
