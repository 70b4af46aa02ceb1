/*
 * Draws the body of the home screen card as a composable lambda over ColumnScope. It shows a
 * header row with a mode title and a status circle, then the removal timer dial, a large monospace
 * clock, an optional daily total, and a tinted records panel. Every value shown arrives
 * precomputed through the constructor, so the class keeps no state of its own. The dial's toggle
 * is the only write-back: it saves the flipped running flag, reschedules reminders, and reports a
 * failure through timerError. The timerError and correctionDate holders are shared with the
 * caller, so an error or a chosen date survives recomposition.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.RemovalStatus
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.platform.YaJiWidget
import java.time.LocalDate

/**
 * Constructor values are snapshots taken for one composition. The values displayed, removed and
 * remaining are milliseconds, and countdownProgress is null outside countdown mode.
 */
internal class HomeScreenCardContent(
    private val settings: AppSettings,
    private val status: RemovalStatus,
    private val displayed: Long,
    private val countdownProgress: Float?,
    private val overdue: Boolean,
    private val context: Context,
    private val accent: Color,
    private val removed: Long,
    private val timerError: MutableState<String?>,
    private val remaining: Long,
    private val correctionDate: MutableState<String?>,
    private val today: LocalDate,
    private val state: RecordsState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        // Children are spaced 12 dp apart, so the 4 dp spacer below the header widens only that
        // one gap, to 16 dp.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the title all the width the circle leaves, which pushes the
                // circle to the end of the row.
                Text(
                    L(if (settings.countdown) "摘戴计时" else "今日摘下时间"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The circle is filled solid with the accent when the day's limit is exceeded or
                // the countdown is overdue, and only faintly tinted otherwise.
                Surface(
                    shape = CircleShape,
                    color = if (status.overLimit || overdue) accent else accent.copy(alpha = 0.12f),
                ) {
                    RemovalStatusLabel(
                        overdue,
                        status,
                        settings,
                        accent,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            RemovalTimerDial(
                running = settings.running,
                status = status,
                durationText = clockText(displayed),
                progress = countdownProgress,
                sessionOverLimit = overdue,
                onToggle = {
                    try {
                        // Flips the saved running flag, passing along the timerRevision read
                        // during this composition.
                        settings.setRunning(
                            !settings.running,
                            expectedRevision = settings.timerRevision,
                        )
                        // Reminders are rescheduled only after the save returns. If setRunning
                        // throws, this line is skipped, and the exception message goes into
                        // timerError (or a fixed fallback text when the message is null).
                        LocalReminders.reschedule(context)
                        YaJiWidget.refresh(context)
                    } catch (exception: Exception) {
                        timerError.value = exception.message ?: "无法保存计时状态"
                    }
                },
            )
            // Shows the same clockText as the dial, switching to the accent colour under the same
            // over-limit or overdue condition as the circle.
            Text(
                clockText(displayed),
                color = if (status.overLimit || overdue) accent else MaterialTheme.colorScheme.onSurface,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // In countdown mode the big clock shows the countdown, so the day's total removed time
            // gets its own line. Otherwise the big clock already shows that total.
            if (settings.countdown) {
                Text(LF("今日累计摘下 %s", clockText(removed)))
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = accent.copy(alpha = 0.09f),
            ) {
                // The records panel receives the shared correctionDate holder and state, so edits
                // made there persist outside this card.
                RemovalRow(
                    remaining,
                    status,
                    accent,
                    settings,
                    removed,
                    correctionDate,
                    today,
                    state,
                )
            }
        }
    }
}
