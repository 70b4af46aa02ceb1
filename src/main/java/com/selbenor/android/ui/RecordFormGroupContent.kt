/*
 * Draws the body of a record form as rows split by dividers: record time, a photo summary, the
 * treatment type and, for aligner treatment only, an aligner number stepper. The time and aligner
 * controls call the view model directly, while the photo and type buttons only set the caller's
 * MutableState flags so the caller can react. Every control is disabled while state.busy is true.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selbenor.android.R
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.TreatmentType

/// 记录表单主体的内容：记录时间、拍摄汇总、治疗类型，透明牙套时另有当前牙套编号。
@Composable
internal fun RecordFormGroupContent(
    record: RecordWithPhotos,
    state: RecordsState,
    vm: RecordsViewModel,
    showPhotos: MutableState<Boolean>,
    total: Int,
    chooseType: MutableState<Boolean>,
) {
    // 时间区与照片汇总区
    RecordTimeButtons(
        millis = record.record.createdAt,
        enabled = !state.busy,
        onChange = DraftTimeChanger(vm),
    )
    HorizontalDivider(color = formDividerColor())
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.capture_summary), modifier = Modifier.weight(1f))
        // Tapping only sets showPhotos to true; the caller must act on it and reset it.
        TextButton(
            onClick = { showPhotos.value = true },
            enabled = !state.busy,
        ) { RecordCountLabel(record, total) }
    }
    // 治疗类型区
    HorizontalDivider(color = formDividerColor())
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.treatment_type), modifier = Modifier.weight(1f))
        // Same pattern as the photo button: this only sets chooseType to true for the caller to
        // handle.
        TextButton(
            onClick = { chooseType.value = true },
            enabled = !state.busy,
        ) { TreatmentTypeLabel(state) }
    }
    // For any other treatment type the aligner stepper is not shown at all.
    if (state.treatmentType == TreatmentType.ALIGNER) {
        HorizontalDivider(color = formDividerColor())
        // 当前牙套编号区，编号范围 0..200
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(stringResource(R.string.current_aligner))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Zero is shown as "not set", so 1 is the first real aligner number.
                Text(
                    text = if (state.alignerNumber == 0) stringResource(R.string.not_set) else stringResource(R.string.aligner_number, state.alignerNumber),
                    modifier = Modifier.weight(1f),
                    color = formSecondaryColor(),
                )
                // Labels are resolved here because stringResource is composable and cannot run
                // inside the semantics lambda.
                val decreaseAlignerLabel = stringResource(R.string.decrease_aligner)
                val increaseAlignerLabel = stringResource(R.string.increase_aligner)
                // The limit of 0 is enforced only by disabling this button: at 1, a press sends 0,
                // and then the button disables.
                TextButton(
                    onClick = { vm.changeTreatment(state.treatmentType, state.alignerNumber - 1) },
                    modifier = Modifier.semantics { contentDescription = decreaseAlignerLabel },
                    enabled = !state.busy && state.alignerNumber > 0,
                ) { Text("-") }
                // The limit of 200 is enforced only by disabling this button: at 199, a press
                // sends 200, and then the button disables.
                TextButton(
                    onClick = { vm.changeTreatment(state.treatmentType, state.alignerNumber + 1) },
                    modifier = Modifier.semantics { contentDescription = increaseAlignerLabel },
                    enabled = !state.busy && state.alignerNumber < 200,
                ) { Text("+") }
            }
        }
    }
}
