/*
 * Root screen of the records app: it reads RecordsViewModel state and decides whether to show the
 * main tabs (home, membership, comparison), a saved record's detail, the draft capture flow, or
 * the editor for a saved record. A few boolean flags derived from that state choose the top bar,
 * bottom navigation, container color and what back does. Routes waiting in AppRoute.pending are
 * acted on only when nothing is loading, busy or open, then cleared. Sheets and confirmation
 * dialogs are drawn after the Scaffold and are driven by local flags set from the bars, routes and
 * back handling.
 */
package com.selbenor.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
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
    val state by model.state.collectAsStateWithLifecycle()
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
    var showGuide by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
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
    // Tab index 0 is home, 1 membership and 2 comparison, as mapped in the scroll state and main
    // content below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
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
        AppointmentManager(onDismiss = { routedVisit = null }, highlightId = destination.id)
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
    // Each tab keeps its own list state so switching tabs keeps its scroll position; homeState is
    // also handed to the comparison screen.
    val homeState = rememberLazyListState()
    val membershipState = rememberLazyListState()
    val comparisonState = rememberLazyListState()
    val angleModel: AngleViewModel = viewModel()
    // The comparison picks are saved through ComparisonSelection.Saver so they outlive
    // configuration changes.
    val selection = rememberSaveable(saver = ComparisonSelection.Saver) { ComparisonSelection() }
    // Picks the list whose scroll drives the top bar tint; any tab other than 1 or 2 uses the home
    // list.
    val scrollState = when (tab) {
        1 -> membershipState
        2 -> comparisonState
        else -> homeState
    }
    // Keyed on scrollState so the derived value is rebuilt when the tab changes; derivedStateOf
    // limits recomposition to the moments the boolean flips, not every scroll offset.
    val scrolled by remember(scrollState) {
        derivedStateOf { scrollState.firstVisibleItemIndex > 0 }
    }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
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
    // Holds saved UI state for the comparison screen's contents.
    val saver = rememberSaveableStateHolder()
    // After a save the app jumps to tab 1, and the flag is consumed so the jump does not repeat on
    // later compositions.
    LaunchedEffect(state.saveCompleted) {
        if (state.saveCompleted) {
            tab = 1
            model.consumeSaveCompleted()
        }
    }
    // Back unwinds one layer at a time. While editing a saved record it drops a pending photo,
    // else returns to REVIEW, else cancels the edit. In a draft it drops a pending photo, else
    // steps back from REVIEW to SELECT when no targets are chosen or to CAPTURE otherwise, else
    // asks before discarding unsaved content, else leaves. A saved record is closed; on the main
    // tabs back returns to home.
    fun back() {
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
                state.hasUnsavedContent -> confirmLeave = true
                else -> model.leave()
            }
            return
        }
        when {
            state.active != null -> model.leave()
            else -> tab = 0
        }
    }
    // Disabled only when idle on the home tab with nothing open, which lets the system handle back
    // there.
    BackHandler(enabled = state.busy || state.active != null || tab != 0) { back() }
    // Order matters: the camera view wins, then saved detail or editing, then a draft review gets
    // the completion background.
    val containerColor = when {
        capturing -> Color.Black
        savedDetail || editingRecord -> MaterialTheme.colorScheme.surfaceContainerLow
        state.session?.step == CaptureStep.REVIEW -> completionBackground()
        else -> MaterialTheme.colorScheme.background
    }
    Scaffold(
        topBar = {
            if (!drawingEditor) {
                // The bar appears on the main tabs, on saved detail and while editing, never over
                // the live camera.
                if ((state.active == null || savedDetail || editingRecord) && !capturing) {
                    CenterAlignedTopAppBar(
                        title = {
                            if (state.active == null) {
                                Image(
                                    painter = painterResource(R.drawable.ic_yaji_wordmark),
                                    contentDescription = stringResource(R.string.app_name),
                                    modifier = Modifier
                                        .sizeIn(maxWidth = 155.dp, maxHeight = 44.dp)
                                        .semantics { heading() },
                                    contentScale = ContentScale.Fit
                                )
                            } else {
                                // Edit review gets the edit title, saved detail the detail title,
                                // and any other open record the editor title.
                                Text(
                                    text = stringResource(
                                        when {
                                            reviewingEditor -> R.string.detail_title_edit
                                            savedDetail -> R.string.detail_title
                                            else -> R.string.editor_title
                                        }
                                    ),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        },
                        navigationIcon = {
                            if (savedDetail) {
                                YaJiHeaderAction(iconRes = R.drawable.ic_arrow_back, label = stringResource(R.string.action_back), icon = Icons.AutoMirrored.Filled.ArrowBack, onClick = { back() })
                            } else if (state.active == null) {
                                YaJiEyebrow(
                                    stringResource(R.string.eyebrow_intraoral_records),
                                    Modifier.padding(start = 16.dp),
                                    center = false
                                )
                            }
                        },
                        actions = {
                            if (editingRecord) {
                                YaJiPillAction(Icons.Outlined.Close, stringResource(R.string.action_close)) { back() }
                            } else if (savedDetail) {
                                YaJiHeaderAction(
                                    Icons.Outlined.Edit,
                                    stringResource(R.string.action_edit),
                                    onClick = { model.startRecordEdit() }
                                )
                            } else if (state.active == null) {
                                YaJiHeaderAction(
                                    iconRes = R.drawable.ic_settings,
                                    label = stringResource(R.string.action_settings),
                                    icon = Icons.Outlined.Settings,
                                    onClick = { showSettings = true }
                                )
                                // Home offers the guide; comparison offers a clear button only
                                // when at least one slot is picked, and it resets both slots and
                                // the angle model's selection.
                                if (tab == 0) {
                                    YaJiHeaderAction(
                                        iconRes = R.drawable.ic_help,
                                        label = stringResource(R.string.action_guide),
                                        onClick = { showGuide = true }
                                    )
                                } else if (tab == 2 && (selection.first != null || selection.second != null)) {
                                    IconButton(onClick = {
                                        selection.first = null
                                        selection.second = null
                                        angleModel.clearSelection()
                                    }) {
                                        UiIcon(
                                            iconRes = R.drawable.ic_clear_selection,
                                            vector = Icons.Outlined.Clear,
                                            contentDescription = stringResource(R.string.action_clear_selection)
                                        )
                                    }
                                }
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = if (scrolled) MaterialTheme.colorScheme.surfaceContainer else Color.Transparent
                        )
                    )
                }
            }
        },
        bottomBar = {
            if ((state.active == null || savedDetail) && !state.loading && !state.loadFailed) {
                // Shown only on the main tabs or saved detail once loading has succeeded; choosing
                // a tab from saved detail leaves the record first.
                MainNavigation(
                    selected = tab,
                    enabled = !state.busy,
                    onSelected = {
                        if (savedDetail) model.leave()
                        tab = it
                    },
                    onCapture = model::begin
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = containerColor
    ) { padding ->
        Crossfade(
            targetState = state.active != null,
            modifier = Modifier.padding(padding),
            label = "activeRecord"
        ) { activeRecord ->
        if (activeRecord) {
            // Animates between capture steps; a saved record shows its detail whatever the step
            // is.
            AnimatedContent(
                targetState = state.session?.step,
                label = "captureStep"
            ) { step ->
                if (state.active?.record?.isDraft == false) {
                    // isDraft == false can only hold when active is non-null, which the !! relies
                    // on.
                    RecordDetail(
                        detail = state.active!!,
                        busy = state.busy,
                        onSaveTags = model::saveNote,
                        onDelete = { confirmDelete = true }
                    )
                } else when (step) {
                    // batchSaving is on while a saved record is being edited.
                    CaptureStep.SELECT -> CaptureTargetScreen(
                        targets = state.session?.targets ?: emptySet(),
                        onStart = model::startCapture,
                        onCancel = { model.leave() },
                        batchSaving = state.editingOriginalId != null
                    )
                    // Retake asks cancelPhoto to return to drawing; adjust jumps to the review
                    // step.
                    CaptureStep.CAPTURE -> CaptureCameraScreen(
                        pending = state.session?.pending,
                        onBack = { model.changeStep(CaptureStep.SELECT) },
                        onTemplate = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        onShutter = { model.captureCameraPhoto(it) },
                        onKeep = { model.keepPhoto(it) },
                        onRetake = { model.cancelPhoto(returnToDraw = true) },
                        onAdjust = { model.changeStep(CaptureStep.REVIEW) }
                    )
                    CaptureStep.REVIEW -> CaptureReviewScreen(
                        session = state.session!!,
                        busy = state.busy,
                        onAddMore = { target -> model.changeStep(CaptureStep.CAPTURE) },
                        onReplace = { model.replaceImage(it) },
                        onDelete = { model.deleteImage(it) },
                        onRename = { model.updateImageAlias(it) },
                        onUpdateImage = { id, note, tooth -> model.updateImage(id, note, tooth) },
                        onChangeTargets = { model.changeStep(CaptureStep.SELECT) },
                        onSave = { treatmentDay, note -> model.saveCapture(treatmentDay, note) }
                    )
                    // With no session step nothing is drawn.
                    null -> Unit
                }
            }
        } else {
            // String keys map loading, failure and the three tabs to their panes; loading and
            // failure take precedence over the tab.
            AnimatedContent(
                targetState = when {
                    state.loading -> "loading"
                    state.loadFailed -> "loadFailed"
                    tab == 0 -> "home"
                    tab == 1 -> "membership"
                    else -> "comparison"
                },
                label = "mainContent"
            ) { content ->
                when (content) {
                    "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    "loadFailed" -> ErrorPane(
                        title = stringResource(R.string.home_load_failed),
                        message = stringResource(R.string.error_cannot_read_records),
                        actionText = stringResource(R.string.action_retry),
                        onAction = model::load
                    )
                    "home" -> HomeScreen(state, homeState, model, photoPicker)
                    "membership" -> Box(
                        Modifier
                            .fillMaxSize()
                            .semantics { contentDescription = "Membership and settings" }
                            .padding(14.dp)
                    ) { MembershipSettings(state, membershipState, model) }
                    else -> Box(Modifier.fillMaxSize()) { ComparisonScreen(state, saver, selection, comparisonState, homeState, angleModel, model) }
                }
            }
        }
        }
    }
    // Overlays are drawn after the Scaffold so they appear above it.
    if (showGuide) {
        RecordGuideSheet(
            false,
            settings.aligner,
            onDismiss = { showGuide = false }
        )
    }
    if (showSettings) {
        SettingsScreen(state, model) { showSettings = false }
    }
    if (showProPurchase) {
        ProPurchaseScreen(onDismiss = { showProPurchase = false })
    }
    // Confirming closes the dialog first and then deletes the open record.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; model.deleteActive() }) { Text(stringResource(R.string.action_delete_forever), color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.delete_confirm_title)) },
            text = { Text(stringResource(R.string.delete_confirm_message)) }
        )
    }
    // Shown by back when a draft has unsaved content; confirming leaves and discards it.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = { confirmLeave = false; model.leave() }) { Text(stringResource(R.string.action_leave)) } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.leave_confirm_title)) },
            text = { Text(stringResource(R.string.leave_confirm_message)) }
        )
    }
}
