/*
 * Builds the full-screen settings dialog: a scrollable list of grouped rows, a header that
 * collapses as the list scrolls, and follow-up dialogs for notification permission, plan editing,
 * purchases, the seasonal campaign and order history. rememberAppSettings hands out a fresh
 * AppSettings whenever a stored preference changes, so rows that write through settings re-read
 * their values on the next composition. Visibility flags are kept as local state in
 * SettingsScreen, and the billing state flow decides which account-dependent screens may appear.
 * SettingsGroup, ChoiceRow and the colour helpers give every group and row a shared look.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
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
import androidx.core.content.ContextCompat
import com.selbenor.android.BuildConfig
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.AppSettings
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import java.time.Instant

// Rebuilds AppSettings whenever a stored preference changes so readers recompose.
@Composable
fun rememberAppSettings(): AppSettings {
    // The application context is used so the preferences object and its listener are not tied to
    // an activity that may be recreated.
    val context = LocalContext.current.applicationContext
    // This AppSettings instance is created only to reach its preferences, and it is kept for as
    // long as the context is unchanged, so the DisposableEffect key below stays stable and the
    // listener is not registered again on every recomposition.
    val preferences = remember(context) { AppSettings(context).preferences }
    var refresh by remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        // SharedPreferences keeps its change listeners weakly, so this listener must stay strongly
        // referenced; the onDispose lambda captures it, which keeps it alive until the effect
        // ends.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh += 1 }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops a closed screen from bumping the counter and avoids
        // registering twice when the effect restarts.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each change bumps refresh (0 to 1 to 2 and so on), and because refresh is a remember key, a
    // new AppSettings is built and every reader gets a new object and recomposes; when no change
    // happens, the same instance is reused.
    return remember(context, refresh) { AppSettings(context) }
}

/**
 * Shows the settings as an edge-to-edge dialog whose rows read and write AppSettings directly,
 * except the album choice, which goes through the view model. The nested editors and billing
 * screens are composed after the Dialog, and each is driven by its own boolean flag.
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
    var countdownShown by rememberSaveable { mutableStateOf(false) }
    var planEditorShown by rememberSaveable { mutableStateOf(false) }
    var exportPromptShown by rememberSaveable { mutableStateOf(false) }
    val billing = (context.applicationContext as YaJiApplication).billing
    val billingState by billing.state.collectAsState()
    // This is true only when an entitlement exists and allows the current instant; a null
    // entitlement yields false.
    val hasProAccess = billingState.entitlement?.allows(Instant.now()) == true
    var proPurchaseShown by rememberSaveable { mutableStateOf(false) }
    var campaignShown by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    fun matches(section: SettingsSearchSection) = section.matches(query)
    val hasAccountSession = billingState.email != null
    var campaignSignInPending by rememberSaveable { mutableStateOf(false) }
    val sessionAccountId = billingState.sessionAccountId
    // Keyed on the session account, so switching or losing the account resets this flag to false.
    var orderHistoryShown by remember(sessionAccountId) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // 24dp is turned into whole pixels for the current density; at a density of 3 this gives 72
    // pixels.
    val collapsePx = with(LocalDensity.current) { 24.dp.roundToPx() }
    // The header collapses once the list has scrolled past its first 24dp.
    val scrolled by remember(listState, collapsePx) {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every pixel
        // scrolled. The result is true once any item past the first is at the top, or once the
        // first item is scrolled 24dp or more.
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset >= collapsePx
        }
    }
    // This uses plain remember, so after recreation the prompt is not shown again on its own.
    var systemPromptShown by remember { mutableStateOf(false) }
    // The permission result decides both the setting and the prompt: a grant turns auto-export on
    // and hides the prompt, while a denial stores false and leaves the prompt up to send the user
    // to system settings.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        settings.autoExport = granted
        systemPromptShown = !granted
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // This is the only route that turns auto-export on. Turning it off, or running where no
        // runtime permission is needed or it is already held, writes the setting at once.
        // Otherwise it raises the prompt flag and asks for permission, and the launcher callback
        // then settles both the setting and the prompt.
        fun updateAutoExport(enabled: Boolean) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
            // releases the check is skipped and enabling always succeeds.
            if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                settings.autoExport = enabled
                systemPromptShown = false
            } else {
                systemPromptShown = true
                // The setting is not written here; it changes only when the permission result
                // arrives in the launcher callback.
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            color = completionBackground()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
            // The top padding is only 10dp, and the header below is drawn over this list, not
            // stacked above it.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = 10.dp,
                    bottom = 12.dp
                )
            ) {
                item {
                    SettingsGroup("照片") {
                        // The album choice goes through the view model rather than writing
                        // settings, unlike the other rows in this screen.
                        ChoiceRow(
                            title = "保存位置",
                            value = settings.defaultAlbum,
                            choices = listOf(AppSettings.ALBUM_YANYAN to "牙牙相册", AppSettings.ALBUM_SYSTEM to "系统相册"),
                            onChange = { value -> vm.updateDefaultAlbum(value) }
                        )
                    }
                }
                item {
                    SettingsGroup("提醒") {
                        PlainRow("戴入与清洁提醒", onClick = { countdownShown = true }) {
                            Icon(painterResource(R.drawable.ic_chevrons), null, Modifier.size(18.dp))
                        }
                        SwitchRow("戴入提醒", settings.wearReminder) { settings.wearReminder = it }
                        SwitchRow("清洁提醒", settings.cleanReminder) { settings.cleanReminder = it }
                        // Turning the switch on only opens the confirmation dialog, and the
                        // setting changes later through updateAutoExport(true). Turning it off
                        // writes false at once, with no prompt.
                        SwitchRow("每晚 22:00 自动导出为数据文件", settings.autoExport) { enabled ->
                            if (enabled) exportPromptShown = true else updateAutoExport(false)
                        }
                        Text(
                            L("通过通知推送数据文件，需要开启系统通知授权。"),
                            modifier = Modifier.padding(start = 16.dp, end = 16.dp),
                            color = formSecondaryColor(),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                item {
                    SettingsGroup("治疗计划") {
                        // The row's label and the editor that PlanEditor opens both depend on
                        // whether aligner mode is on.
                        PlainRow(if (settings.aligner) "进入方式与单盒时长" else "治疗日期", onClick = { planEditorShown = true }) {
                            Icon(painterResource(R.drawable.ic_chevrons), null, Modifier.size(18.dp))
                        }
                        if (!settings.aligner) {
                            // The keys are "1", "2", "3", "5" and "10", and the chosen key is
                            // parsed with toInt, so picking "5" stores 5. The value passed is "5
                            // 次", which matches no key, so ChoiceRow shows that value text as it
                            // is.
                            ChoiceRow("连续提醒", "${settings.cleanRepeats} 次", listOf(1, 2, 3, 5, 10).map { "$it" to "$it 次" }) { settings.cleanRepeats = it.toInt() }
                        }
                    }
                }
                item {
                    SettingsGroup("显示") {
                        ChoiceRow(
                            title = "文字大小",
                            value = settings.textScale,
                            choices = listOf(AppSettings.TEXT_STANDARD to "标准", AppSettings.TEXT_LARGE to "大"),
                            onChange = { settings.textScale = it }
                        )
                        SwitchRow("高对比度", settings.highContrast) { settings.highContrast = it }
                        SwitchRow("减少动效", settings.reduceMotion) { settings.reduceMotion = it }
                    }
                }
                item {
                    SettingsGroup("语言") {
                        Text(
                            L("语言"),
                            modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
                            color = formTertiaryColor(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        ChoiceRow(
                            title = "界面语言",
                            value = settings.language,
                            choices = listOf(AppSettings.LANGUAGE_CHINESE to "简体中文", AppSettings.LANGUAGE_ENGLISH to "English"),
                            onChange = { settings.language = it }
                        )
                    }
                }
                item {
                    SettingsGroup("圣诞季") {
                        PlainRow("季节礼物", onClick = { campaignShown = true }) {
                            Icon(painterResource(R.drawable.ic_chevrons), null, Modifier.size(18.dp))
                        }
                    }
                }
                item {
                    SettingsGroup("隐私与医学边界") {
                        Text(
                            L("照片、提醒与导出数据默认留在本机。相册与导出文件需要您选择位置和访问范围；照片不会上传服务器或参与分析。"),
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = formSecondaryColor(),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The version name and code come from the generated BuildConfig of this
                        // build.
                        PlainRow("版本信息") {
                            Text(
                                "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                                color = formSecondaryColor(),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
            }
            // The header is composed after the Column inside the Surface, so it is drawn on top of
            // the list's first rows. Its collapsed state follows the scroll flag derived above.
            SettingsHeader(
                collapsed = scrolled,
                search = query,
                onSearchChange = { query = it },
                onClose = onClose
            )
            // This appears after a denied permission request, or while a request is pending. The
            // confirm button clears the flag before leaving for the app's system settings.
            if (systemPromptShown) {
                AlertDialog(
                    onDismissRequest = { systemPromptShown = false },
                    confirmButton = {
                        Button(onClick = {
                            systemPromptShown = false
                            SystemNotificationSettings.openAppSettings(context)
                        }) { Text(L("打开设置")) }
                    },
                    dismissButton = {
                        TextButton(onClick = { systemPromptShown = false }) { Text(L("取消")) }
                    },
                    title = { Text(L("检测到通知已关闭")) },
                    text = { Text(L("自动导出需要在系统通知设置中允许本应用推送通知，开启后会导出最近 24 小时生成的数据文件。")) }
                )
            }
            // Confirming calls updateAutoExport(true), which may start the permission request, and
            // then closes this dialog whatever the outcome.
            if (exportPromptShown) {
                AlertDialog(
                    onDismissRequest = { exportPromptShown = false },
                    confirmButton = {
                        Button(onClick = {
                            updateAutoExport(true)
                            exportPromptShown = false
                        }) { Text(L("允许自动导出")) }
                    },
                    dismissButton = {
                        TextButton(onClick = { exportPromptShown = false }) { Text(L("暂不")) }
                    },
                    title = { Text(L("自动导出待授权")) },
                    text = { Text(L("已生成的数据文件可等待下一次授权；最近 24 小时的数据文件会在恢复授权后导出。")) }
                )
            }
        }
    }
    // The countdown settings show only in aligner mode; outside it, a true flag shows nothing.
    if (countdownShown && settings.aligner) RemovalCountdownSettings(onDismiss = { countdownShown = false })
    if (planEditorShown) PlanEditor(settings, state, vm) { planEditorShown = false }
    if (proPurchaseShown) {
        ProPurchaseScreen(
            onOpenCampaign = { campaignShown = true },
            onDismiss = { proPurchaseShown = false }
        )
    }
    // The campaign screen cannot sign in by itself; it sets campaignSignInPending, and the forced
    // sign-in screen below then takes over.
    if (campaignShown) {
        DecemberCampaignSettings(
            billing = billing,
            onRequestSignIn = { campaignSignInPending = true },
            onDismiss = { campaignShown = false }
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
            forcePlaySignIn = true,
            onDismiss = { campaignSignInPending = false }
        )
    }
    if (orderHistoryShown && billingState.email != null) {
        // Keying on the session account discards OrderHistorySettings' remembered state when the
        // account changes, so one account's orders are never shown under another.
        key(billingState.sessionAccountId) {
            OrderHistorySettings(billing = billing, onDismiss = { orderHistoryShown = false })
        }
    }
}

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
 * Cards use the higher surface container in dark theme and the plain surface in light theme.
 */
@Composable
fun settingsCardColor(): Color =
    if (LocalYaJiDarkTheme.current) MaterialTheme.colorScheme.surfaceContainerHigh
    else MaterialTheme.colorScheme.surface

@Composable
fun settingsDividerColor(): Color =
    MaterialTheme.colorScheme.outlineVariant

/**
 * Shows a titled block: an optional icon and a heading, above a rounded card holding the given
 * rows in a full-width column.
 */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.padding(start = 16.dp, top = 6.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon is chosen by matching the title text exactly. Titles with no entry, such as
            // "圣诞季", get no icon, and the heading row then begins with the text.
            when (title) {
                "数据与存储", "数据与备份" -> R.drawable.ic_settings_storage
                "语言" -> R.drawable.ic_settings_language
                "隐私与医学边界" -> R.drawable.ic_settings_privacy
                "提醒" -> R.drawable.ic_settings_bell
                "照片" -> R.drawable.ic_album
                "显示" -> R.drawable.ic_settings_appearance
                "治疗计划" -> R.drawable.ic_settings_plan
                "帮助与反馈" -> R.drawable.ic_settings_help
                else -> null
            }?.let { icon ->
                Icon(
                    painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = formSecondaryColor()
                )
            }
            Text(
                L(title),
                color = formSecondaryColor(),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The 26dp rounded corners clip the rows inside, so they need no shape of their own.
        Card(
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(containerColor = settingsCardColor()),
            modifier = Modifier
        ) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/**
 * Shows a labelled row whose button holds the current choice and opens a dropdown of all the
 * choices. Each choice pairs a key with a display text; the button shows the text whose key equals
 * value, or value itself when no key matches, and onChange always receives a key.
 */
@Composable
fun ChoiceRow(
    title: String,
    value: String,
    choices: List<Pair<String, String>>,
    enabled: Boolean = true,
    onChange: (String) -> Unit
) {
    // The expanded state is local to each row, so only one row's menu reacts to its own button.
    var expanded by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(L(title), Modifier.weight(1f))
        Box {
            TextButton(onClick = { expanded = true }, enabled = enabled) {
                Text(L(choices.firstOrNull { it.first == value }?.second ?: value))
                Spacer(Modifier.width(4.dp))
                Icon(painterResource(R.drawable.ic_chevrons), null, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The menu closes before onChange runs, so a caller that recomposes or removes
                // this row does not leave a menu open.
                choices.forEach { (key, text) ->
                    DropdownMenuItem(text = { Text(L(text)) }, onClick = {
                        expanded = false
                        onChange(key)
                    })
                }
            }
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

/**
 * Switch colours come from the theme: a primary-coloured track when on, a faint onSurface track
 * with no border when off.
 */
@Composable
fun settingsSwitchColors(): SwitchColors = SwitchDefaults.colors(
        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
        checkedTrackColor = MaterialTheme.colorScheme.primary,
        uncheckedThumbColor = MaterialTheme.colorScheme.surface,
        uncheckedTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .24f),
        uncheckedBorderColor = Color.Transparent
    )
