/*
 * Renders the icon button that saves an aligner plan and then closes the screen. A click runs four
 * steps in order: it saves the plan to settings, reloads the records model, reschedules local
 * reminders and calls onClose. If any step throws, the rest are skipped and the shared error state
 * is set instead.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.AlignerPlan
import com.selbenor.android.platform.LocalReminders

@Composable
fun SaveActionButton(
    valid: Boolean,
    state: RecordsState,
    settings: AppSettings,
    plan: AlignerPlan,
    model: RecordsViewModel,
    context: Context,
    onClose: () -> Unit,
    error: MutableState<String?>,
) {
    // Enabled only when the form is valid and state.busy is false.
    FilledIconButton(
        enabled = valid && !state.busy,
        onClick = remember(settings, plan, model, context, onClose) {
            {
                try {
                    settings.saveAlignerPlan(plan)
                    model.reload()
                    LocalReminders.reschedule(context)
                    onClose()
                } catch (e: Exception) {
                    // onClose is not reached on failure, so the screen stays open with this error
                    // set.
                    error.value = "无法保存设置"
                }
            }
        },
        modifier = Modifier.padding(end = 12.dp),
    ) {
        Icon(Icons.Default.Done, L("保存设置"))
    }
}
