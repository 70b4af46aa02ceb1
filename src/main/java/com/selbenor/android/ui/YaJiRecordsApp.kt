/*
 * Root screen of the records app: it reads RecordsViewModel state and decides whether to show the
 * main tabs (home, records, comparison, angle), a saved record's detail, the draft capture flow,
 * or the editor for a saved record. A few boolean flags derived from that state choose the top bar,
 * bottom navigation, container color and what back does. Routes waiting in AppRoute.pending are
 * acted on only when nothing is loading, busy or open, then cleared. Sheets and confirmation
 * dialogs are drawn after the Scaffold and are driven by local flags set from the bars, routes and
 * back handling.
 */
package com.selbenor.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbenor.android.R
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.platform.AppRoute
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun YaJiRecordsApp(model: RecordsViewModel = viewModel()) {
    // The State holder itself is handed to the bar and content pieces, which read it when they
    // compose.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val draftEditing = state.active?.record?.isDraft == true
    // True only while the live camera is showing: a draft is open, the step is CAPTURE and no
    // photo is waiting to be kept. It turns the background black and the system bar icons light.
    val capturing = draftEditing && state.session?.step == CaptureStep.CAPTURE && state.session?.pending == null
    // Compares with false rather than negating draftEditing, so a missing active record gives
    // false here too, not true.
    val savedDetail = state.active?.record?.isDraft == false
    val editingRecord = state.editingOriginalId != null
    // Editing a saved record while a photo is pending hides the top bar entirely; reviewingEditor
    // is the edit-mode REVIEW step without such a photo.
    val drawingEditor = editingRecord && state.session?.pending != null
    val reviewingEditor = editingRecord && state.session?.step == CaptureStep.REVIEW && !drawingEditor
    val context = LocalActivity.current
    val view = LocalView.current
    val settings = rememberAppSettings()
    val darkTheme = LocalYaJiDarkTheme.current
    // These three flags are saveable, so an open guide, settings or purchase screen survives
    // configuration changes, unlike the confirm dialogs further down.
    val showGuideState = rememberSaveable { mutableStateOf(false) }
    var showGuide by showGuideState
    val showSettingsState = rememberSaveable { mutableStateOf(false) }
    var showSettings by showSettingsState
    var showProPurchase by rememberSaveable { mutableStateOf(false) }
    // SideEffect runs after every successful composition, so bar icon appearance follows capturing
    // and the theme. Light-background icons are used only when neither is set; for example,
    // capturing gives false, so icons stay readable on the black camera background.
    SideEffect {
        // With no hosting activity the window is unavailable and the bar styling is skipped.
        context?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !capturing && !darkTheme
            controller.isAppearanceLightNavigationBars = !capturing && !darkTheme
        }
    }
    val snackbar = remember { SnackbarHostState() }
    // Resolved during composition because stringResource is composable; the resulting text then
    // keys the snackbar effect below.
    val message = state.message?.let { stringResource(it) }
    // Tab index 0 is home, 1 records, 2 comparison and 3 angle, as MainNavigation numbers them.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    var routedVisit by remember { mutableStateOf<AppRoute.Destination?>(null) }
    val pendingRoute by AppRoute.pending.collectAsStateWithLifecycle()
    // A pending route is only handled once no record is open and nothing is loading.
    LaunchedEffect(pendingRoute, state.loading, state.busy, state.activeId) {
        // The effect is keyed on loading, busy and activeId as well, so a route that arrives while
        // the app is occupied is retried once those settle.
        val destination = pendingRoute ?: return@LaunchedEffect
        if (state.loading || state.busy || state.activeId != null) return@LaunchedEffect
        when (destination.page) {
            "record" -> model.begin()
            "pro" -> showProPurchase = true
            "timer" -> tab = 0
            "settings" -> showSettings = true
            "appointments" -> routedVisit = destination
        }
        // Cleared after handling so the same route is not applied twice; a page name outside the
        // list above is also cleared without doing anything.
        AppRoute.pending.value = null
    }
    // The appointment manager stays on screen while routedVisit holds a destination, and
    // highlights the entry named by its id.
    routedVisit?.let { destination ->
        AppointmentManager(onClose = { routedVisit = null }, initialId = destination.id)
    }
    // Reminders are rescheduled on first composition and again whenever a save completes or any of
    // the listed settings change.
    LaunchedEffect(
        state.saved,
        settings.language,
        settings.aligner,
        settings.number,
        settings.goalDate
    ) {
        LocalReminders.reschedule(view.context)
    }
    // Each tab keeps its own list state so switching tabs keeps its scroll position.
    val homeState = rememberLazyListState()
    val recordsState = rememberLazyListState()
    val comparisonState = rememberLazyListState()
    val angleModel: AngleViewModel = viewModel()
    // The comparison picks are saved through ComparisonSelection.Saver so they outlive
    // configuration changes.
    val selection = rememberSaveable(saver = ComparisonSelection.Saver) { ComparisonSelection() }
    // Picks the list whose scroll shows the top bar title; any tab other than 1 or 2 uses the home
    // list.
    val scrollState = when (tab) {
        1 -> recordsState
        2 -> comparisonState
        else -> homeState
    }
    // Keyed on scrollState so the derived value is rebuilt when the tab changes; derivedStateOf
    // limits recomposition to the moments the boolean flips, not every scroll offset.
    val scrolledState = remember(scrollState) {
        derivedStateOf { scrollState.firstVisibleItemIndex > 0 }
    }
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val confirmLeaveState = remember { mutableStateOf(false) }
    var confirmLeave by confirmLeaveState
    // The picked image, or null when the picker is cancelled, goes to acceptPhoto; the launcher is
    // shared by the camera's template button and the home screen.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        model.acceptPhoto(it)
    }
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards; a new message cancels this run and starts another.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            model.clearMessage()
        }
    }
    // Holds saved UI state for the records tab's contents.
    val saver = rememberSaveableStateHolder()
    // After a save the app jumps to tab 1, and the flag is consumed so the jump does not repeat on
    // later compositions.
    LaunchedEffect(state.saveCompleted) {
        if (state.saveCompleted) {
            tab = 1
            model.consumeSaveCompleted()
        }
    }
    // Disabled only when idle on the home tab with nothing open, which lets the system handle back
    // there.
    BackHandler(enabled = state.busy || state.active != null || tab != 0) {
        navigateBack(editingRecord, model, stateHolder, confirmLeaveState, tabState)
    }
    // Order matters: the camera view wins, then saved detail or editing, then a draft review gets
    // the completion background.
    val containerColor = when {
        capturing -> Color.Black
        savedDetail || editingRecord -> MaterialTheme.colorScheme.surfaceContainerLow
        state.session?.step == CaptureStep.REVIEW -> completionBackground()
        else -> MaterialTheme.colorScheme.background
    }
    Scaffold(
        // The bar picks its own layout from these flags: none while a saved record's photo is
        // redrawn, the edit form bar, the black camera bar, or the title, navigation and actions
        // of the tabs, a draft and saved detail.
        topBar = {
            YaJiRecordsAppBar(
                editingPhoto = drawingEditor,
                editingForm = reviewingEditor,
                capturePage = capturing,
                savedDetail = savedDetail,
                editingRecord = editingRecord,
                vm = model,
                state = stateHolder,
                tab = tabState,
                confirmLeave = confirmLeaveState,
                recordsTitleCollapsed = scrolledState,
                showSettings = showSettingsState,
                showRecordGuide = showGuideState,
                comparison = selection,
                angle = angleModel
            )()
        },
        bottomBar = {
            if ((state.active == null || savedDetail) && !state.loading && !state.loadFailed) {
                // Shown only on the main tabs or saved detail once loading has succeeded; choosing
                // a tab from saved detail leaves the record first.
                MainNavigation(
                    selected = tab,
                    enabled = !state.busy,
                    onSelect = {
                        if (savedDetail) model.leave()
                        tab = it
                    },
                    onNew = model::begin
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = containerColor
    ) { padding ->
        YaJiRecordsAppContent(
            padding = padding,
            state = stateHolder,
            model = model,
            launcher = photoPicker,
            showRecordGuide = showGuideState,
            tab = tabState,
            homeListState = homeState,
            holder = saver,
            selection = selection,
            comparisonListState = comparisonState,
            angle = angleModel,
            confirmDelete = confirmDeleteState,
            capturePage = capturing,
            recordsListState = recordsState
        )
    }
    // Overlays are drawn after the Scaffold so they appear above it.
    if (showGuide) {
        RecordGuideSheet(
            false,
            settings.aligner,
            onClose = { showGuide = false }
        )
    }
    if (showSettings) {
        SettingsScreen(state, model) { showSettings = false }
    }
    if (showProPurchase) {
        ProPurchaseScreen(onClose = { showProPurchase = false })
    }
    // Confirming closes the dialog first and then deletes the open record.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { AppLanguageScope { TextButton(onClick = { confirmDelete = false; model.delete() }) { Text(stringResource(R.string.action_delete_forever), color = MaterialTheme.colorScheme.error) } } },
            dismissButton = { AppLanguageScope { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) } } },
            title = { AppLanguageScope { Text(stringResource(R.string.delete_confirm_title)) } },
            text = { AppLanguageScope { Text(stringResource(R.string.delete_confirm_message)) } }
        )
    }
    // Shown by back when a draft has unsaved content; confirming leaves and discards it.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { AppLanguageScope { TextButton(onClick = { confirmLeave = false; model.leave() }) { Text(stringResource(R.string.action_leave)) } } },
            dismissButton = { AppLanguageScope { TextButton(onClick = { confirmLeave = false }) { Text(stringResource(R.string.action_cancel)) } } },
            title = { AppLanguageScope { Text(stringResource(R.string.leave_confirm_title)) } },
            text = { AppLanguageScope { Text(stringResource(R.string.leave_confirm_message)) } }
        )
    }
}

// Back unwinds one layer at a time. While editing a saved record it drops a pending photo,
// else returns to REVIEW, else cancels the edit. In a draft it drops a pending photo, else
// steps back from REVIEW to SELECT when no targets are chosen or to CAPTURE otherwise, else
// asks before discarding unsaved content, else leaves. A saved record is closed; on the main
// tabs back returns to home.
internal fun navigateBack(
    editingRecord: Boolean,
    model: RecordsViewModel,
    stateHolder: State<RecordsState>,
    confirmLeave: MutableState<Boolean>,
    tab: MutableIntState,
) {
    val state = stateHolder.value
    // Ignored while busy; the handler stays enabled then, so system back is swallowed rather
    // than leaving the app mid-operation.
    if (state.busy) return
    if (editingRecord) {
        when {
            state.session?.pending != null -> model.cancelPhoto()
            state.session?.step != CaptureStep.REVIEW -> model.changeStep(CaptureStep.REVIEW)
            else -> model.cancelRecordEdit()
        }
        return
    }
    val currentRecord = state.active?.record
    if (currentRecord?.isDraft == true) {
        when {
            state.session?.pending != null -> model.cancelPhoto()
            state.session?.step == CaptureStep.REVIEW -> model.changeStep(
                if (state.session?.targets.orEmpty().isEmpty()) CaptureStep.SELECT else CaptureStep.CAPTURE
            )
            state.hasUnsavedContent -> confirmLeave.value = true
            else -> model.leave()
        }
        return
    }
    when {
        state.active != null -> model.leave()
        else -> tab.intValue = 0
    }
}
