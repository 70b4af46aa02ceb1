/*
 * Chooses and draws the records screen's top app bar, exposed as a composable lambda. The boolean
 * flags are checked in a fixed order, so an earlier true flag wins over any later ones. Each
 * branch passes the shared state holders to helper builders for the title, navigation icon and
 * actions. The mutable holders, such as tab, confirmLeave and showSettings, are only passed
 * through to those helpers and are never written here.
 */
package com.selbenor.android.ui

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.selbenor.android.data.CaptureStep

/**
 * The boolean flags are fixed for each instance, while the State and MutableState holders carry
 * values that can change while the instance lives.
 */
private class YaJiRecordsAppBar(
    private val editingPhoto: Boolean,
    private val editingForm: Boolean,
    private val capturePage: Boolean,
    private val savedDetail: Boolean,
    private val editingRecord: Boolean,
    private val vm: RecordsViewModel,
    private val state: State<RecordsState>,
    private val tab: MutableIntState,
    private val confirmLeave: MutableState<Boolean>,
    private val recordsTitleCollapsed: State<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val showRecordGuide: MutableState<Boolean>,
    private val comparison: ComparisonSelection,
    private val angle: AngleViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The order sets the priority: editingPhoto hides the bar even when editingForm or
        // capturePage is also true, and editingForm likewise outranks capturePage.
        if (editingPhoto) {
            // No top bar while a photo is being edited.
        } else if (editingForm) {
            // When a form is being edited, the helpers get only vm and state, so neither tab nor
            // confirmLeave reaches this navigation.
            CenterAlignedTopAppBar(
                title = { CenteredTitleTopBarTitle("記録を編集") },
                navigationIcon = editFormNavigation(
                    vm = vm,
                    state = state,
                ),
                actions = editFormActions(
                    vm = vm,
                    state = state,
                ),
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ),
            )
        } else if (capturePage) {
            // The capture page uses a black container with white title text and marks its title as
            // an overlay.
            CenterAlignedTopAppBar(
                title = {
                    CenteredTitleTopBarTitle(
                        title = capturePageTitle(state = state),
                        overlay = true,
                    )
                },
                navigationIcon = capturePageNavigation(
                    state = state,
                    editingRecord = editingRecord,
                    vm = vm,
                    tab = tab,
                    confirmLeave = confirmLeave,
                ),
                actions = capturePageActions(
                    vm = vm,
                    state = state,
                ),
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                ),
            )
        } else {
            // This is the fallback for every remaining case, including when no flag is true.
            CenterAlignedTopAppBar(
                title = {
                    CenteredTitleTopBarTitle(
                        title = detailTitle(
                            savedDetail = savedDetail,
                            state = state,
                            tab = tab,
                            recordsTitleCollapsed = recordsTitleCollapsed,
                        ),
                    )
                },
                navigationIcon = detailNavigation(
                    savedDetail = savedDetail,
                    state = state,
                    editingRecord = editingRecord,
                    vm = vm,
                    tab = tab,
                    showSettings = showSettings,
                    confirmLeave = confirmLeave,
                ),
                actions = detailActions(
                    savedDetail = savedDetail,
                    showRecordGuide = showRecordGuide,
                    vm = vm,
                    comparison = comparison,
                    angle = angle,
                    state = state,
                    tab = tab,
                ),
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = if (savedDetail || editingRecord) {
                        // Saved details and record editing take the same container color as form
                        // editing, ahead of any session step.
                        MaterialTheme.colorScheme.surfaceContainerLow
                    } else when (state.value.session?.step) {
                        // Only the REVIEW step changes the color. A null session gives a null
                        // step, which falls to background like every other step. For example, with
                        // savedDetail false, editingRecord false and step REVIEW, the container
                        // gets completionBackground().
                        CaptureStep.REVIEW -> completionBackground()
                        else -> MaterialTheme.colorScheme.background
                    },
                ),
            )
        }
    }
}
