/*
 * Shows the body of a sheet for correcting one day's accumulated removal time: the recorded total,
 * two fields for hours and minutes, and the selected total. The function holds no state of its
 * own. The caller owns both MutableState strings and the selected and original values. Edits are
 * written straight into the caller's states, which recomposes this view, and any conversion of the
 * fields into selected happens with the caller.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun RemovalCorrectionSheetContent(
    selected: Long?,
    original: Long?,
    durationHours: MutableState<String>,
    durationMinutes: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row {
            Text(
                L("当前累计"),
                modifier = Modifier.weight(1f),
                color = formSecondaryColor(),
            )
            // When original is null, a placeholder text is shown in place of a duration.
            Text(original?.let { removalDurationText(it) } ?: L("尚未记录"))
        }
        HorizontalDivider(color = settingsDividerColor())
        Text(
            L("当天实际累计"),
            fontWeight = FontWeight.SemiBold,
        )
        // Each field takes weight 1f, so the two split the row equally. The two-digit cap lets
        // minutes such as 75 through, so any range check has to happen with the caller.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only digits are kept, at most two of them
            OutlinedTextField(
                value = durationHours.value,
                onValueChange = { durationHours.value = it.filter(Char::isDigit).take(2) },
                modifier = Modifier.weight(1f),
                label = { Text(L("小时")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Uses the same filter as hours, so pasting "1a2b3" leaves "12".
            OutlinedTextField(
                value = durationMinutes.value,
                onValueChange = { durationMinutes.value = it.filter(Char::isDigit).take(2) },
                modifier = Modifier.weight(1f),
                label = { Text(L("分钟")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        // A null selected shows a dash. Otherwise it is formatted by removalDurationText like the
        // current total above, so the two values read side by side.
        Text(
            selected?.let { removalDurationText(it) } ?: "—",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
