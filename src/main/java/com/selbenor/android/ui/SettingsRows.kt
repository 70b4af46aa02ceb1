/*
 * The shared look of settings: SettingsGroup cards with their heading, ChoiceRow, SettingsLink and
 * SettingsValue rows, SettingsPage for full-screen subpages, and the card, divider and switch
 * colours. Every screen that shows settings-style rows builds on these.
 */
package com.selbenor.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.R
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

/** Receiver form of [L], as the settings rows call it. */
fun String.L(): String = com.selbenor.android.ui.L(this)

/**
 * Clickable settings row with an optional leading icon, a title, an optional subtitle and a
 * trailing forward chevron; onClick fires only while enabled is true.
 */
@Composable
fun SettingsLink(
    title: String,
    subtitle: String? = null,
    isDanger: Boolean = false,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its spacer are emitted together, so a row without an icon starts its text
        // flush at the padding edge.
        icon?.let {
            Icon(
                painter = painterResource(it),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(16.dp))
        }
        // Weight 1f lets the text column take all space left over by the icons, pushing the
        // chevron to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title.L(),
                color = when {
                    isDanger -> MaterialTheme.colorScheme.error
                    // These two titles are compared as raw strings before L() is applied, so they
                    // get the primary color only when callers pass exactly these texts; danger
                    // takes precedence over this rule.
                    title == "修改计划" || title == "评价牙记" -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
            subtitle?.let {
                Text(it.L(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Danger rows drop the chevron, which sets them apart from navigation rows.
        if (!isDanger) {
            Icon(
                painter = painterResource(R.drawable.ic_forward),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = formSecondaryColor(),
            )
        }
    }
}

/**
 * Read-only row pairing a title passed through L() with a value shown as given, aligned to the end
 * by the weighted title.
 */
@Composable
fun SettingsValue(title: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title.L(), modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SettingsPage(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the dialog span the screen, so it behaves like a
    // full page; dismissing it and the top bar's close both call onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = { SettingsPageTopBar(title, onClose) },
            containerColor = completionBackground(),
        ) { values -> SettingsPageBody(values, content) }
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

@Composable
private fun SettingsPageTopBar(title: String, onClose: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(title.L(), fontWeight = FontWeight.SemiBold) },
        navigationIcon = {
            IconButton(onClick = onClose) { Icon(painterResource(R.drawable.ic_back), contentDescription = "返回".L()) }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = completionBackground()),
    )
}

@Composable
private fun SettingsPageBody(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(padding), content = content)
}
