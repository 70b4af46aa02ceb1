/*
 * Builds the centered top app bar for the plan settings screen, with a close button as its
 * navigation icon and the save button as its action. It only forwards its arguments, so the same
 * onClose both closes the screen directly and runs after a successful save. The error state passes
 * through untouched for SaveActionButton to set when saving fails.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.AlignerPlan

@Composable
fun TopBarContent(
    onClose: () -> Unit,
    valid: Boolean,
    state: RecordsState,
    settings: AppSettings,
    plan: AlignerPlan,
    model: RecordsViewModel,
    context: Context,
    error: MutableState<String?>,
) {
    CenterAlignedTopAppBar(
        title = { Text(L("替换设置")) },
        navigationIcon = { NavigationCloseButton(onClose) },
        actions = {
            SaveActionButton(
                valid = valid,
                state = state,
                settings = settings,
                plan = plan,
                model = model,
                context = context,
                onClose = onClose,
                error = error,
            )
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = completionBackground()),
    )
}
