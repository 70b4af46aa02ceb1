/*
 * Shows how many days remain until the goal date for the current treatment mode, and lets the user
 * pick or clear that date. The settings.aligner flag chooses both the group title and the
 * preference key, alignerGoal or bracesGoal. Every write or removal to that key runs after
 * PortableSettings.clearDateOrigin. Writes go through SafePreferences.write inside runCatching,
 * and the remembered saveFailed flag records how the latest attempt turned out.
 */
package com.selbenor.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.PortableSettings
import com.selbenor.android.data.SafePreferences
import java.time.LocalDate

@Composable
fun GoalSettings() {
    val settings = rememberAppSettings()
    val context = LocalContext.current
    // Reflects only the most recent save or clear, so a later success hides the error again.
    var saveFailed by remember { mutableStateOf(false) }
    SettingsGroup(if (settings.aligner) "距离目标" else "距目标日期") {
        val goal = runCatching { LocalDate.parse(settings.goalDate) }.getOrNull()
        val today = LocalDate.now()
        // Null means no goal is set. Zero and negative counts both fall to the goal-reached
        // headline, so a goal passed by three days reads the same as one due today.
        val days = settings.goalRemaining(today)
        val headline = when {
            days == null -> L("未设置")
            days > 0 -> LF("%d 天", days)
            else -> L("目标日已到")
        }
        Text(headline, Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        TextButton({
            // A blank or unparseable stored date opens the picker six months after today.
            val initial = runCatching { LocalDate.parse(settings.goalDate) }.getOrDefault(LocalDate.now().plusMonths(6))
            // The platform picker numbers months from zero, so index 2 is stored as month 3, and
            // the initial month is passed in minus one.
            DatePickerDialog(context, { _, y, m, d ->
                runCatching {
                    SafePreferences.write(settings.preferences) {
                        PortableSettings.clearDateOrigin(it, if (settings.aligner) "alignerGoal" else "bracesGoal")
                        it.putString(
                            if (settings.aligner) "alignerGoal" else "bracesGoal",
                            LocalDate.of(y, m + 1, d).toString()
                        )
                        // Only aligner goals record that the date was chosen by hand.
                        if (settings.aligner) it.putString("alignerGoalSource", "manual")
                    }
                }.onSuccess { saveFailed = false }
                    .onFailure { saveFailed = true }
            }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
        }, Modifier.fillMaxWidth()) {
            Text(settings.goalDate.ifBlank { L("设置目标日期") })
        }
        // Clearing removes the key instead of writing an empty string.
        if (settings.goalDate.isNotEmpty()) TextButton({
            runCatching {
                SafePreferences.write(settings.preferences) {
                    PortableSettings.clearDateOrigin(it, if (settings.aligner) "alignerGoal" else "bracesGoal")
                    it.remove(if (settings.aligner) "alignerGoal" else "bracesGoal")
                }
            }.onSuccess { saveFailed = false }
                .onFailure { saveFailed = true }
        }) {
            Text(L("清除"))
        }
        if (saveFailed) Text(L("无法保存设置"), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
    }
}
