/*
 * Builds the full-screen settings dialog: SettingsScreenScaffold with a header that collapses as
 * the list scrolls and the search-filtered groups below it, and follow-up screens for the removal
 * timer, plan editing, the welcome animation, purchases, the seasonal campaign and order history.
 * Visibility flags are kept as local state in SettingsScreen, and the billing state flow decides
 * which account-dependent screens may appear. SettingsGroup, ChoiceRow and the colour helpers give
 * every group and row a shared look.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.AppSettings
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import java.time.Instant

/**
 * Shows the settings as an edge-to-edge dialog: SettingsScreenScaffold lays out the header and the
 * search-filtered groups, and every row that opens something raises one of the flags below. The
 * nested editors and billing screens are composed after the Dialog, and each is driven by its own
 * boolean flag.
 */
@Composable
fun SettingsScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    onClose: () -> Unit
) {
    val settings = rememberAppSettings()
    val context = LocalContext.current
    // The rememberSaveable flags keep the nested dialogs open across configuration changes such as
    // rotation.
    val countdown = rememberSaveable { mutableStateOf(false) }
    var countdownShown by countdown
    val planEditor = rememberSaveable { mutableStateOf(false) }
    var planEditorShown by planEditor
    val welcome = rememberSaveable { mutableStateOf(false) }
    val billing = (context.applicationContext as YaJiApplication).billing
    val billingState by billing.state.collectAsState()
    // This is true only when an entitlement exists and allows the current instant; a null
    // entitlement yields false.
    val hasProAccess = billingState.entitlement?.allows(Instant.now()) == true
    val proPurchase = rememberSaveable { mutableStateOf(false) }
    var proPurchaseShown by proPurchase
    val campaign = rememberSaveable { mutableStateOf(false) }
    var campaignShown by campaign
    val query = rememberSaveable { mutableStateOf("") }
    val hasAccountSession = billingState.email != null
    var campaignSignInPending by rememberSaveable { mutableStateOf(false) }
    val sessionAccountId = billingState.sessionAccountId
    // Keyed on the session account, so switching or losing the account resets this flag to false.
    val orderHistory = remember(sessionAccountId) { mutableStateOf(false) }
    var orderHistoryShown by orderHistory
    val listState = rememberLazyListState()
    // 24dp is turned into whole pixels for the current density; at a density of 3 this gives 72
    // pixels.
    val collapsePx = with(LocalDensity.current) { 24.dp.roundToPx() }
    // The header collapses once the list has scrolled past its first 24dp.
    val scrolled = remember(listState, collapsePx) {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every pixel
        // scrolled. The result is true once any item past the first is at the top, or once the
        // first item is scrolled 24dp or more.
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset >= collapsePx
        }
    }
    // This uses plain remember, so after recreation the notice is not shown again on its own.
    val permissionDenied = remember { mutableStateOf(false) }
    // The storage permission result decides both the album setting and the notice: a grant turns
    // saving to the album on, a denial stores false and shows the notice.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        settings.setAutoExport(granted)
        permissionDenied.value = !granted
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        SettingsScreenScaffold(
            query, onClose, scrolled, listState, true, campaign, settings, welcome, proPurchase,
            hasProAccess, hasAccountSession, orderHistory, state, vm, planEditor, context,
            permission, countdown, permissionDenied,
        )()
    }
    // The countdown settings show only in aligner mode; outside it, a true flag shows nothing.
    if (countdownShown && settings.aligner) RemovalCountdownSettings(onClose = { countdownShown = false })
    if (planEditorShown) PlanEditor(settings, state, vm) { planEditorShown = false }
    if (welcome.value) WelcomePreview(onClose = { welcome.value = false })
    if (proPurchaseShown) {
        ProPurchaseScreen(
            onCampaign = { campaignShown = true },
            onClose = { proPurchaseShown = false }
        )
    }
    // The campaign screen cannot sign in by itself; it sets campaignSignInPending, and the forced
    // sign-in screen below then takes over.
    if (campaignShown) {
        DecemberCampaignSettings(
            billing = billing,
            onSignIn = { campaignSignInPending = true },
            onClose = { campaignShown = false }
        )
    }
    // The effect reruns whenever the session account id changes, and it clears the pending sign-in
    // once any session exists, which closes the forced sign-in screen.
    LaunchedEffect(sessionAccountId) {
        if (billingState.sessionAccountId != null) {
            campaignSignInPending = false
        }
    }
    // The forced sign-in screen shows only while a request is pending and no email is known.
    // Gaining an email hides it even before the effect above runs.
    if (campaignSignInPending && billingState.email == null) {
        ProPurchaseScreen(
            showAccountOnOpen = true,
            onClose = { campaignSignInPending = false }
        )
    }
    if (orderHistoryShown && billingState.email != null) {
        // Keying on the session account discards OrderHistorySettings' remembered state when the
        // account changes, so one account's orders are never shown under another.
        key(billingState.sessionAccountId) {
            OrderHistorySettings(billing = billing, onClose = { orderHistoryShown = false })
        }
    }
}

/** SettingsScreenScaffold's top bar: the collapsing header bound to the shared search text. */
internal class SettingsScreenTopBar(
    private val search: MutableState<String>,
    private val onClose: () -> Unit,
    private val scrolled: State<Boolean>,
) : @Composable () -> Unit {
    @Composable override operator fun invoke() =
        SettingsHeader(scrolled.value, search.value, { search.value = it }, onClose)
}

/** SettingsScreenScaffold's body: the search-filtered groups of SettingsScreenContent. */
internal class SettingsScreenBody(
    private val listState: LazyListState,
    private val showActivityEntry: Boolean,
    private val search: MutableState<String>,
    private val showCampaign: MutableState<Boolean>,
    private val settings: AppSettings,
    private val welcome: MutableState<Boolean>,
    private val pro: MutableState<Boolean>,
    private val hasPro: Boolean,
    private val showSubscriptions: Boolean,
    private val showOrders: MutableState<Boolean>,
    private val state: RecordsState,
    private val vm: RecordsViewModel,
    private val plan: MutableState<Boolean>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val removalTimer: MutableState<Boolean>,
    private val permissionDenied: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable override operator fun invoke(padding: PaddingValues) = SettingsScreenContent(
        padding, listState, showActivityEntry, search, showCampaign, settings, welcome, pro, hasPro,
        showSubscriptions, showOrders, state, vm, plan, context, permission, removalTimer, permissionDenied,
    )
}

/** True when [section] matches the current search text. */
internal fun matches(search: State<String>, section: SettingsSearchSection) = section.matches(search.value)

/**
 * Shows a top bar with a done button above a search row. While the header is expanded, the large
 * title sits beside the search field; when collapsed, the title moves into the centred app bar and
 * the search field takes the whole row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsHeader(
    collapsed: Boolean,
    search: String,
    onSearchChange: (String) -> Unit,
    onClose: () -> Unit
) {
    var searchFocused by remember { mutableStateOf(false) }
    // Focusing the search field collapses the header even at the top of the list, which gives the
    // field the full width while the user types.
    val collapsedHeader = collapsed || searchFocused
    val bg = completionBackground()
    val colors = MaterialTheme.colorScheme
    val keyboard = LocalFocusManager.current
    // The same localised string is the field's accessibility description and its placeholder text.
    val searchContentDescription = L("搜索设置")
    val titleStyle = MaterialTheme.typography.bodyLarge
    Column(Modifier.fillMaxWidth().background(bg)) {
        CenterAlignedTopAppBar(
            title = {
                AnimatedVisibility(
                    visible = collapsedHeader,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Text(
                        L("设置"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            },
            actions = {
                FilledTonalButton(
                    onClick = onClose,
                    modifier = Modifier.padding(end = 16.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = colors.surface
                    )
                ) {
                    Text(L("完成"), fontWeight = FontWeight.SemiBold)
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = bg)
        )
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AnimatedVisibility(
                visible = !collapsedHeader,
                enter = expandHorizontally(expandFrom = Alignment.Start) + fadeIn(),
                exit = shrinkHorizontally(shrinkTowards = Alignment.Start) + fadeOut()
            ) {
                Text(
                    L("设置"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            BasicTextField(
                value = search,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { searchFocused = it.isFocused }
                    .semantics { contentDescription = searchContentDescription },
                singleLine = true,
                textStyle = titleStyle.copy(color = colors.onSurface),
                cursorBrush = SolidColor(colors.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard.clearFocus() }),
                decorationBox = { innerTextField ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(colors.surfaceContainerHigh, CircleShape)
                            .padding(start = 14.dp, end = if (search.isEmpty()) 14.dp else 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_search),
                            null,
                            Modifier.size(19.dp),
                            tint = colors.onSurfaceVariant
                        )
                        Box(Modifier.weight(1f).padding(vertical = 8.dp)) {
                            // The placeholder is drawn in the same Box as the inner text field,
                            // and only while the query is empty, so it never overlaps typed text.
                            if (search.isEmpty()) Text(
                                searchContentDescription,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = colors.onSurfaceVariant,
                                style = titleStyle
                            )
                            innerTextField()
                        }
                        if (search.isNotEmpty()) {
                            // Clearing sends an empty string through onSearchChange, so the
                            // parent's query state stays the single source of the text.
                            IconButton(onClick = { onSearchChange("") }) {
                                Icon(
                                    painterResource(R.drawable.ic_close),
                                    contentDescription = L("清除搜索"),
                                    modifier = Modifier.graphicsLayer(rotationZ = 45f)
                                )
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * Routes to the treatment-date editor when aligner mode is off, and to the aligner plan editor
 * otherwise; the early return keeps the two editors from appearing together.
 */
@Composable
fun PlanEditor(
    settings: AppSettings,
    state: RecordsState,
    vm: RecordsViewModel,
    onClose: () -> Unit
) {
    if (!settings.aligner) {
        TreatmentStartEditor(settings, onClose)
        return
    }
    AlignerPlanEditor(settings, state, vm, onClose)
}
