/*
 * Wraps the floating record button in a card filled with the theme's low surface-container colour,
 * and passes every argument through unchanged.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.RecordingSummary

@Composable
private fun HomeScreenCardItem(
    settings: AppSettings,
    vm: RecordsViewModel,
    state: RecordsState,
    summary: RecordingSummary,
    videoTarget: CaptureTarget?,
    showReviewRequirements: MutableState<Boolean>,
    proAccess: ProAccess,
    showReview: MutableState<Boolean>
) =
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        // All eight values are forwarded in the same order, so the button reads and writes the
        // caller's two MutableState flags directly and shares them with the caller.
        FloatingRecordButton(
            settings,
            vm,
            state,
            summary,
            videoTarget,
            showReviewRequirements,
            proAccess,
            showReview
        )
    }
