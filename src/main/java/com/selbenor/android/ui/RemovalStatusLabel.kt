/*
 * Shows a short status label for the current removal state. It picks one text by priority and uses
 * white text whenever an over-limit condition holds, otherwise the accent colour.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.RemovalStatus

@Composable
internal fun RemovalStatusLabel(removalOverdue: Boolean, status: RemovalStatus, settings: AppSettings, accent: Color) {
    Text(
        text = L(
            when {
                // Order matters. An overdue current removal wins over today's total being over its
                // limit, which wins over a running timer. When none of these applies, the label
                // says wearing.
                removalOverdue -> "本次已超时"
                status.overLimit -> "今日已超时"
                settings.running -> "计时中"
                else -> "佩戴中"
            },
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (status.overLimit || removalOverdue) Color.White else accent,
        style = MaterialTheme.typography.labelMedium
    )
}
