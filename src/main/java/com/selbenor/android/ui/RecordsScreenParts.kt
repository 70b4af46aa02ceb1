/*
 * Small parts of the records tab: the icon of each photo view, the visits header that opens the
 * visit manager, and the tag line under a record card.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ObservationCategory
import com.selbenor.android.domain.RecordObservation

/** The two profiles share the face icon; the filter adds an L or R beside it. */
fun CaptureTarget.icon(): Int = when (this) {
    CaptureTarget.FRONT_BITE, CaptureTarget.BUCCAL_RIGHT, CaptureTarget.BUCCAL_LEFT -> R.drawable.ic_mouth
    CaptureTarget.FACE_RELAXED, CaptureTarget.PROFILE_RIGHT, CaptureTarget.PROFILE_LEFT -> R.drawable.ic_face
    CaptureTarget.FACE_SMILE -> R.drawable.ic_smile
    CaptureTarget.ARCH_UPPER -> R.drawable.ic_arch_upper
    CaptureTarget.ARCH_LOWER -> R.drawable.ic_arch_lower
}

/** Opens the visit manager with no visit highlighted. */
@Composable
internal fun RecordsVisitHeader(onManage: (String) -> Unit) {
    TextButton(onClick = { onManage("") }) {
        Icon(painterResource(R.drawable.ic_visit_case), null, Modifier.size(20.dp))
        Box(Modifier.width(8.dp))
        Text(L("复诊"))
    }
}

/** One coloured dot and title per tag; tags that need attention are drawn in the error colour. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RecordTagSummary(observations: List<RecordObservation>, modifier: Modifier = Modifier) {
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        observations.forEach { observation ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(8.dp).background(ObservationCategory.fromId(observation.categoryId).color(), CircleShape))
                Text(
                    observation.title,
                    color = if (observation.requiresAttention) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
