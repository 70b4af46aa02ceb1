/*
 * Builds the body of an aligner-plan editor that renders directly from and writes directly into
 * caller-owned mutable states, so edits are visible to the caller as they happen. A full-width
 * toggle button shows or hides the whole form. Picking a wear mode resets the phase and day
 * counter. The soft and hard day counts and the current-phase choice appear only in DUAL mode.
 * Brand, custom brand and stage text are always available while the form is expanded.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.AlignerBrand
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerWearMode

/**
 * All state is hoisted: every edit writes into the passed-in holders. The current-phase choice
 * reads from the plain currentPhase parameter, so the caller must keep it in step with phase.
 */
@Composable
private fun AlignerPlanEditorBody(
    expanded: MutableState<Boolean>,
    softDays: MutableIntState,
    hardDays: MutableIntState,
    currentPhase: AlignerPhase,
    phase: MutableState<AlignerPhase>,
    day: MutableIntState,
    brand: MutableState<AlignerBrand>,
    customBrand: MutableState<String>,
    stage: MutableState<String>,
    mode: MutableState<AlignerWearMode>,
) {
        Column {
            // The toggle only flips expanded; it leaves every other state untouched, so hidden
            // values survive collapsing.
            TextButton(
                onClick = { expanded.value = !expanded.value },
                enabled = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                contentPadding = PaddingValues(16.dp),
            ) {
                Text(
                    text = if (expanded.value) "收起清洁提醒" else "展开清洁提醒",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                )
            }
            if (expanded.value) {
                HorizontalDivider(
                    color = settingsDividerColor(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Outer padding comes before background and inner padding after it, so the
                // pill-shaped track sits 16dp inside the card and the buttons sit 4dp inside the
                // track.
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, shape = CircleShape)
                        .padding(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Builds one equal-weight segment per enum entry, and the selected entry gets
                    // the highest surface container color.
                    AlignerWearMode.entries.forEach { itemMode ->
                        TextButton(
                            onClick = {
                                if (mode.value != itemMode) {
                                    mode.value = itemMode
                                    phase.value = if (itemMode == AlignerWearMode.SINGLE) AlignerPhase.SINGLE else AlignerPhase.SOFT
                                    day.intValue = 1
                                }
                            },
                            enabled = true,
                            modifier = Modifier.weight(1f),
                            shape = CircleShape,
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (mode.value == itemMode) {
                                    MaterialTheme.colorScheme.surfaceContainerHighest
                                } else {
                                    Color.Transparent
                                },
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                        ) {
                            Text(
                                itemMode.title,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                softWrap = false,
                            )
                        }
                    }
                }
                if (mode.value == AlignerWearMode.DUAL) {
                    // The last range grows with the value. With 20 days it is 1..30, and with 45
                    // days it becomes 1..45, so a stored value above 30 stays inside it.
                    PlanNumberRow(
                        "软膜天数",
                        softDays.intValue,
                        1..365,
                        "天",
                        1..maxOf(30, softDays.intValue),
                        onChange = { softDays.intValue = it },
                    )
                    PlanNumberRow(
                        "硬膜天数",
                        hardDays.intValue,
                        1..365,
                        "天",
                        1..maxOf(30, hardDays.intValue),
                        onChange = { hardDays.intValue = it },
                    )
                    ChoiceRow(
                        "当前阶段",
                        currentPhase.stored,
                        listOf("soft" to "软膜", "hard" to "硬膜"),
                    ) {
                        // This check compares against currentPhase rather than phase.value, so
                        // choosing the key already shown is ignored. The key "hard" maps to HARD
                        // and any other key maps to SOFT. Any change restarts day at 1.
                        if (currentPhase.stored != it) {
                            phase.value = if (it == "hard") AlignerPhase.HARD else AlignerPhase.SOFT
                            day.intValue = 1
                        }
                    }
                    Text(
                        L("软膜、硬膜共用副数；更换阶段需确认。"),
                        color = formSecondaryColor(),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                HorizontalDivider(
                    color = settingsDividerColor(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Choice keys are taken from the same entries list they are looked up in. Because
                // of that, first always finds a match, and if two entries shared a stored value
                // the earlier one would win.
                ChoiceRow(
                    "牙套品牌（选填）",
                    brand.value.stored,
                    AlignerBrand.entries.map { it.stored to it.title },
                ) { brand.value = AlignerBrand.entries.first { itemBrand -> itemBrand.stored == it } }
                // The custom name field appears only for OTHER. Switching to another brand hides
                // the field but does not clear customBrand.
                if (brand.value == AlignerBrand.OTHER) {
                    OutlinedTextField(
                        value = customBrand.value,
                        onValueChange = { customBrand.value = it },
                        enabled = true,
                        label = { Text("自定义品牌") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                    )
                }
                Text(
                    L("品牌仅用于记录，不会改变佩戴周期。"),
                    color = formSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                HorizontalDivider(
                    color = settingsDividerColor(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Only when the stored text equals exactly "常规治疗阶段1" is it passed through L for
                // display. Typing writes the raw field text back into stage, so after the first
                // edit the field shows what the user typed.
                OutlinedTextField(
                    value = if (stage.value == "常规治疗阶段1") L(stage.value) else stage.value,
                    onValueChange = { stage.value = it },
                    enabled = true,
                    label = { Text(L("当前佩戴阶段（选填）")) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    singleLine = true,
                )
                // The collapsible block ends here. Everything above stays in composition only
                // while expanded is true.
                Text(
                    L("展开或收起不影响计划，保存后生效。"),
                    color = formSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
}
