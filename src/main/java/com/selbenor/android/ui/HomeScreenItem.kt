/*
 * Builds one lazy-list item for the home screen. From the settings, today's date and the current
 * time, it derives the day's removed total, the wear status and the countdown figures, then hands
 * them to HomeScreenCardContent inside a bordered card. All arithmetic is in milliseconds and is
 * redone on every composition, so the card reflects whatever now the caller passes.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.RemovalStatus
import java.time.LocalDate

internal class HomeScreenItem(
    private val settings: AppSettings,
    private val today: LocalDate,
    private val now: Long,
    private val context: Context,
    private val timerError: MutableState<String?>,
    private val correctionDate: MutableState<String?>,
    private val state: RecordsState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        val removed = settings.removedMillis(today, now)
        val status = RemovalStatus(
            elapsedMillis = removed,
            dailyWearHours = settings.wearHours,
        )
        // This value goes negative once removed exceeds the status limitMillis.
        val remaining = status.limitMillis - removed
        val limit = settings.countdownMinutes.toLong() * 60_000L
        // A deadline further away than the full period is capped at the limit, and a stopped timer
        // shows the full period. For example, with countdownMinutes 30 the limit is 1,800,000. A
        // running timer 600,000 before its deadline gives progress 0.33. A timer 120,000 past its
        // deadline gives remainingCountdown -120,000, progress clamped to 0, overdue true, and
        // displayed 120,000.
        val remainingCountdown = if (settings.running)
            (settings.countdownDeadline - now).coerceAtMost(limit)
        else
            limit
        val countdownProgress = if (settings.countdown)
            (remainingCountdown.toFloat() / limit.toFloat()).coerceIn(0f, 1f)
        else
            null
        // Taking the absolute value makes an overdue countdown show the time elapsed past the
        // deadline instead of a negative clock.
        val displayed = if (settings.countdown) kotlin.math.abs(remainingCountdown) else removed
        val overdue = settings.countdown && settings.running && remainingCountdown < 0
        // This one accent colour feeds both the card border here and the circle, clock and panel
        // tints inside the content.
        val accent = if (status.overLimit || overdue) WearOverLimitColor else MaterialTheme.colorScheme.primary
        Card(
            border = BorderStroke(1.dp, accent.copy(alpha = 0.12f)),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
            content = { HomeScreenCardContent(
                settings,
                status,
                displayed,
                countdownProgress,
                overdue,
                context,
                accent,
                removed,
                timerError,
                remaining,
                correctionDate,
                today,
                state,
            )(this) },
        )
    }
}
