/*
 * Renders a full-width row with today's remaining or exceeded removal time in a weighted text,
 * plus a correction button when there is something to correct. The button only writes today's
 * ISO-8601 date string into correctionDate, a state the caller owns.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.RemovalStatus

import java.time.LocalDate

@Composable
internal fun RemovalRow(
    remaining: Long,
    status: RemovalStatus,
    accent: Color,
    settings: AppSettings,
    removed: Long,
    correctionDate: MutableState<String?>,
    today: LocalDate,
    state: RecordsState
) = Row(
    modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    // The text colour follows status.overLimit rather than the sign of remaining, so the colour
    // and the wording are chosen independently.
    Text(
        text = if (remaining < 0) {
            // A negative remaining means the allowance is used up, so it is negated before
            // formatting. For example, a remaining of -90 passes 90 to clockText.
            LF("今日已超出 %s", clockText(-remaining))
        } else {
            LF("今日还可摘下 %s", clockText(remaining))
        },
        modifier = Modifier
            .weight(1f)
            .padding(vertical = 14.dp),
        color = if (status.overLimit) accent else MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold
    )
    // The button is shown only while the timer is running or removed is positive, and it is
    // disabled while state.busy is true.
    if (settings.running || removed > 0) {
        TextButton(
            onClick = {
                correctionDate.value = today.toString()
            },
            enabled = !state.busy
        ) {
            Icon(Icons.Default.History, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("记录修正", fontWeight = FontWeight.Bold)
        }
    }
}
