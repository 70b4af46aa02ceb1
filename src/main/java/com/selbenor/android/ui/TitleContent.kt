/*
 * Supplies the top bar's title slot as a composable function object that reads the records state
 * and the selected tab index on each composition. With no active record it fades a TitleText in or
 * out. With an active record and no saved-detail flag it shows one string resource chosen from the
 * draft capture session or the record itself.
 */
package com.selbenor.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.selbenor.android.R
import com.selbenor.android.data.CaptureStep

internal class TitleContent(
    private val savedDetail: Boolean,
    private val state: State<RecordsState>,
    private val tab: MutableIntState,
    private val recordsTitleCollapsed: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val active = recordsStateOf(state).active
        if (active == null) {
            // The title is visible on tab index 3, or whenever isTitleCollapsed reports true for
            // the collapse flag; otherwise it fades out.
            val recordsListTitleVisible = tabOf(tab) == 3 || isTitleCollapsed(recordsTitleCollapsed)
            // Entry fades over 180 ms and exit over a shorter 120 ms, both starting from or ending
            // at full transparency.
            AnimatedVisibility(
                visible = recordsListTitleVisible,
                enter = fadeIn(tween(durationMillis = 180, delayMillis = 0), initialAlpha = 0f),
                exit = fadeOut(tween(durationMillis = 120, delayMillis = 0), targetAlpha = 0f),
            ) { TitleText(tab) }
        } else if (!savedDetail && (recordsStateOf(state).active != null || tabOf(tab) > 1)) {
            // Draft records show the current capture step; otherwise the detail or tab title.
            val titleRes = when {
                // Order matters here: a pending item wins over the step, so a draft with pending
                // set and step CAPTURE still shows adjust_photo.
                recordsStateOf(state).active?.record?.isDraft == true && recordsStateOf(state).session?.pending != null -> R.string.adjust_photo
                recordsStateOf(state).active?.record?.isDraft == true && recordsStateOf(state).session?.step == CaptureStep.CAPTURE -> R.string.shutter
                recordsStateOf(state).active?.record?.isDraft == true && recordsStateOf(state).session?.step == CaptureStep.REVIEW -> R.string.review_photos
                recordsStateOf(state).active?.record?.isDraft == true -> R.string.new_record
                recordsStateOf(state).active != null -> R.string.record_detail
                tabOf(tab) == 0 -> R.string.app_name
                tabOf(tab) == 1 -> R.string.tab_records
                tabOf(tab) == 2 -> R.string.tab_compare
                else -> R.string.tab_angle
            }
            Text(text = stringResource(titleRes))
        }
    }
}

internal fun recordsStateOf(state: State<RecordsState>): RecordsState = state.value

internal fun tabOf(tab: MutableIntState): Int = tab.intValue

internal fun isTitleCollapsed(collapsed: State<Boolean>): Boolean = collapsed.value

/** The selected tab's name, numbered as MainNavigation numbers the tabs. */
@Composable
internal fun TitleText(tab: MutableIntState) {
    Text(
        text = stringResource(
            when (tabOf(tab)) {
                0 -> R.string.app_name
                1 -> R.string.tab_records
                2 -> R.string.tab_compare
                else -> R.string.tab_angle
            },
        ),
    )
}
