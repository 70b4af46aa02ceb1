/*
 * Builds the extra section of the settings screen, with storage, help, privacy, rating and about
 * groups, plus the full-width subpages and the clear-data dialog they open. ExtraSettings keeps
 * the currently open page as a title string and routes it to FeedbackPage, a backup page or a help
 * page, all built on SettingsPage. SettingsLink and SettingsValue are the shared row types inside
 * each group. Record storage size is computed off the main thread and fed into the stats row,
 * while clearing is delegated to the view model only after confirmation.
 */
package com.selbenor.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.BuildConfig
import com.selbenor.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the settings groups filtered by settingsSearch and hosts the subpages and confirmation
 * dialog that those groups open.
 */
@Composable
fun ExtraSettings(state: RecordsState, vm: RecordsViewModel, settingsSearch: String = "") {
    val context = LocalContext.current
    // Holds the title of the open subpage, or null when none is open; plain remember means it
    // resets if the composition is recreated.
    var page by remember { mutableStateOf<String?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    // Stays 0 until the first size calculation finishes, so the stats row briefly shows a zero
    // size.
    val bytes = remember { mutableLongStateOf(0L) }
    // Keyed on state.records, so the size is recomputed on the IO dispatcher whenever the record
    // list changes, and the write back triggers recomposition.
    LaunchedEffect(state.records) { bytes.longValue = withContext(Dispatchers.IO, PhotoSizeSum(state, vm)) }
    // For example, 3 saved records holding 2, 0 and 4 photos give counts 3 and 6, followed by the
    // byte total formatted as a short, locale-aware size.
    val stats = LF("%d 条 · %d 张 · %s", state.saved.size, state.saved.sumOf { it.photos.size }, Formatter.formatShortFileSize(context, bytes.longValue))
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        // Each group is shown only when its SettingsSearchSection matches the search text.
        if (SettingsSearchSection.Storage.matches(settingsSearch)) SettingsGroup("数据与存储") {
            SettingsLink("备份与恢复", "完整导出与导入，可保存到文件或云盘", icon = R.drawable.ic_settings_storage) { page = "备份与恢复" }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            SettingsValue("记录与照片", stats)
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            // Clearing is disabled while the state is busy or loading, which keeps the dialog from
            // opening during another operation.
            SettingsLink("清除所有记录数据", isDanger = true, enabled = !state.busy && !state.loading, icon = R.drawable.ic_trash) { confirmClear = true }
        }
        // Uses the same Storage check as the group above, so this warning appears and disappears
        // with it.
        if (SettingsSearchSection.Storage.matches(settingsSearch)) Text(
            "清除将永久删除全部记录、照片、标签、备注、复诊日期，并取消本地提醒；主题设置不会改变。已导出的副本需在相应位置另行删除。".L(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        if (SettingsSearchSection.Help.matches(settingsSearch)) SettingsGroup("帮助与反馈") {
            SettingsLink("使用说明", "拍摄、记录、标签与对比", icon = R.drawable.ic_settings_book) { page = "使用说明" }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            SettingsLink("反馈与建议", "报告问题或告诉我们你的想法", icon = R.drawable.ic_settings_feedback) { page = "反馈与建议" }
        }

        if (SettingsSearchSection.Privacy.matches(settingsSearch)) SettingsGroup("隐私与医学边界") {
            SettingsLink("隐私政策", icon = R.drawable.ic_settings_hand) { page = "隐私政策" }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            SettingsLink("医学边界与重要声明", icon = R.drawable.ic_visit_case) { page = "医学边界与重要声明" }
        }

        // The rating card is built by hand instead of with SettingsGroup, because it needs a
        // heading row and a paragraph above its link.
        if (SettingsSearchSection.Rating.matches(settingsSearch)) Surface(shape = RoundedCornerShape(26.dp), color = settingsCardColor()) {
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Icon(painterResource(R.drawable.ic_settings_heart), null, Modifier.size(26.dp), MaterialTheme.colorScheme.primary)
                    Text("喜欢牙记吗？".L(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                }
                Text("如果牙记帮助你更清楚地记录正畸变化，欢迎分享你的使用感受。你的鼓励会帮助我们持续把牙记做得更好。".L(), modifier = Modifier.padding(horizontal = 18.dp), color = formSecondaryColor())
                HorizontalDivider(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = settingsDividerColor())
                // Falls back to the feedback page when no store could be opened
                SettingsLink("评价牙记", icon = R.drawable.ic_settings_star) { if (!openChannelStore(context)) page = "反馈与建议" }
            }
        }
        // AboutSettings supplies its own rows inside the group.
        if (SettingsSearchSection.About.matches(settingsSearch)) SettingsGroup("关于") { AboutSettings() }
    }

    // Confirming hides the dialog before calling vm.clearAllRecords; dismissing outside or
    // pressing cancel only hides it.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        confirmButton = { TextButton(onClick = { confirmClear = false; vm.clearAllRecords() }) { clearConfirmLabel() } },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { clearCancelLabel() } },
        title = { clearDataTitle() },
        text = { clearDataText() },
    )
    // The feedback title opens its own form, the backup title wraps BackupContent in a single lazy
    // item, and every other title is treated as a help page.
    page?.let { title ->
        if (title == "反馈与建议") FeedbackPage(onClose = { page = null })
        else if (title == "备份与恢复") SettingsPage(title, { page = null }) { LazyColumn(contentPadding = PaddingValues(16.dp)) { item { DataBackupItem(state, vm) } } }
        else SettingsPage(title, { page = null }) {
            // helpSections turns the page title into heading and body pairs.
            val sections = helpSections(title)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each pair becomes a separate lazy item, and HelpItem also receives the page
                // title and context.
                for ((heading, body) in sections) item { SettingsTextItem(heading, body, title, context) }
            }
        }
    }
}

/**
 * Feedback form with category, content and contact fields, a submit action, a hint and an optional
 * error line, all inside a SettingsPage.
 */
@Composable
private fun FeedbackPage(onClose: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft category, text and contact across activity recreation.
    val categoryState = rememberSaveable { mutableStateOf("功能建议") }
    val contentState = rememberSaveable { mutableStateOf("") }
    val contactState = rememberSaveable { mutableStateOf("") }
    val category by categoryState
    val content by contentState
    val contact by contactState
    // Uses plain remember, so a recreated page no longer shows an earlier error.
    var error by remember { mutableStateOf<Boolean>(false) }
    SettingsPage("反馈与建议", onClose) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
            item { FeedbackTypeItem(categoryState) }
            item { SettingsGroup("反馈内容") { FeedbackContentGroup(contentState, contactState) } }
            item {
                FeedbackSubmit(
                    category = category,
                    content = content,
                    contact = contact,
                    context = context,
                    onError = {
                        error = it
                    },
                )
            }
            item { FeedbackHint() }
            // The error line is appended last and exists only while FeedbackSubmit has reported
            // true through onError.
            if (error) item { FeedbackErrorText() }
        }
    }
}

/**
 * Borderless text field shared by the feedback form, where multiline switches between a long text
 * box and a single-line field.
 */
@Composable
internal fun FeedbackInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    multiline: Boolean,
) {
    // When multiline is false the field is single-line with an email keyboard; otherwise it shows
    // 5 to 12 lines of plain text. The transparent containers and indicators let the field blend
    // into the card behind it.
    TextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        placeholder = { Text(hint.L()) },
        keyboardOptions = KeyboardOptions(keyboardType = if (multiline) KeyboardType.Text else KeyboardType.Email),
        singleLine = !multiline,
        minLines = if (multiline) 5 else 1,
        maxLines = if (multiline) 12 else 1,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedPlaceholderColor = formSecondaryColor(),
            unfocusedPlaceholderColor = formSecondaryColor(),
        ),
    )
}

/** Rows of the 「关于」 group: the product, this build's version and where the data lives. */
@Composable
private fun AboutSettings() {
    SettingsValue("产品", "牙记".L())
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
    SettingsValue("版本", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
    SettingsValue("数据位置", "仅保存在本机".L())
}

@Composable
private fun clearConfirmLabel() = Text("清除".L(), color = MaterialTheme.colorScheme.error)

@Composable
private fun clearCancelLabel() = Text("取消".L())

@Composable
private fun clearDataTitle() = Text("清除所有记录数据".L())

@Composable
private fun clearDataText() =
    Text("清除将永久删除全部记录、照片、标签、备注、复诊日期，并取消本地提醒；主题设置不会改变。已导出的副本需在相应位置另行删除。".L())

/**
 * Sends the feedback through the mail app to the support address; onError reports whether no
 * mail app could take it. Nothing is sent while the description is blank.
 */
@Composable
private fun FeedbackSubmit(category: String, content: String, contact: String, context: Context, onError: (Boolean) -> Unit) {
    Button(
        onClick = {
            val body = listOf(content.trim(), contact.trim().takeIf { it.isNotEmpty() }?.let { "${"联系方式".L()}: $it" })
                .filterNotNull().joinToString("\n\n")
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@notes-app.example"))
                .putExtra(Intent.EXTRA_SUBJECT, "${"牙记".L()} · ${category.L()}")
                .putExtra(Intent.EXTRA_TEXT, body)
            onError(runCatching { context.startActivity(intent) }.isFailure)
        },
        enabled = content.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text("发送反馈".L()) }
}

@Composable
private fun FeedbackHint() = Text(
    "发送后将打开邮件应用，由你确认后发出。".L(),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)

@Composable
private fun FeedbackErrorText() = Text("没有可发送邮件的应用。".L(), color = MaterialTheme.colorScheme.error)
