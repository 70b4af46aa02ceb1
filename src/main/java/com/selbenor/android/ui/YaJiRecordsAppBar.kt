/*
 * Chooses and draws the records screen's top app bar, exposed as a composable lambda. The boolean
 * flags are checked in a fixed order, so an earlier true flag wins over any later ones. Each
 * branch passes the shared state holders to helper builders for the title, navigation icon and
 * actions. The mutable holders, such as tab, confirmLeave and showSettings, are only passed
 * through to those helpers and are never written here.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selbenor.android.R
import com.selbenor.android.data.CaptureStep

/**
 * The boolean flags are fixed for each instance, while the State and MutableState holders carry
 * values that can change while the instance lives.
 */
internal class YaJiRecordsAppBar(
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
    @OptIn(ExperimentalMaterial3Api::class)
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

/** A one-line centred title; over the camera (overlay) it is white like the bar's content. */
@Composable
private fun CenteredTitleTopBarTitle(title: String, overlay: Boolean = false) {
    Text(
        text = L(title),
        color = if (overlay) Color.White else MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The same title slot for a title that draws itself, such as detailTitle's. */
@Composable
private fun CenteredTitleTopBarTitle(title: @Composable () -> Unit) {
    title()
}

/** Closing the edit form drops the edit, as back does at the edit review. */
private fun editFormNavigation(vm: RecordsViewModel, state: State<RecordsState>): @Composable () -> Unit = {
    NavigationCloseButton { if (!state.value.busy) vm.cancelRecordEdit() }
}

/** The edit form's save keeps the edited copy in place of the saved record. */
private fun editFormActions(vm: RecordsViewModel, state: State<RecordsState>): @Composable RowScope.() -> Unit = {
    TextButton(onClick = vm::saveRecordEdit, enabled = !state.value.busy) { Text(L("保存")) }
}

@Composable
private fun capturePageTitle(state: State<RecordsState>): String = stringResource(R.string.shutter)

/** Back on the camera page goes through navigateBack, so a draft with photos asks first. */
private fun capturePageNavigation(
    state: State<RecordsState>,
    editingRecord: Boolean,
    vm: RecordsViewModel,
    tab: MutableIntState,
    confirmLeave: MutableState<Boolean>,
): @Composable () -> Unit = {
    IconButton(
        onClick = BackLeaveAction(editingRecord, vm, state, confirmLeave, tab),
        enabled = !state.value.busy,
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = Color.White)
    }
}

/** The camera page draws its own switch, album and shutter controls, so the bar has no actions. */
private fun capturePageActions(vm: RecordsViewModel, state: State<RecordsState>): @Composable RowScope.() -> Unit = {}

// The tab, draft and detail slots are the TitleContent, NavigationContent and ActionsContent
// classes. Their invoke is called directly here: the Compose compiler does not make such classes
// callable as composable lambdas.
private fun detailTitle(
    savedDetail: Boolean,
    state: State<RecordsState>,
    tab: MutableIntState,
    recordsTitleCollapsed: State<Boolean>,
): @Composable () -> Unit = {
    TitleContent(savedDetail, state, tab, recordsTitleCollapsed)()
}

private fun detailNavigation(
    savedDetail: Boolean,
    state: State<RecordsState>,
    editingRecord: Boolean,
    vm: RecordsViewModel,
    tab: MutableIntState,
    showSettings: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
): @Composable () -> Unit = {
    NavigationContent(savedDetail, state, editingRecord, vm, tab, showSettings, confirmLeave)()
}

private fun detailActions(
    savedDetail: Boolean,
    showRecordGuide: MutableState<Boolean>,
    vm: RecordsViewModel,
    comparison: ComparisonSelection,
    angle: AngleViewModel,
    state: State<RecordsState>,
    tab: MutableIntState,
): @Composable RowScope.() -> Unit = {
    ActionsContent(savedDetail, showRecordGuide, vm, comparison, angle, state, tab)(this)
}
