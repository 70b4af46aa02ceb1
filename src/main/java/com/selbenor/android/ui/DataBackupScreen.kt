/*
 * Renders a settings group that exports local data to a user-chosen zip file and imports a backup
 * back, running each action only when the access check passes. Export asks the backup service for
 * a temporary file and then opens the system create-document picker; the picker's callback copies
 * that file to the chosen URI on the IO dispatcher. Import opens a document picker, reads and
 * validates the chosen backup into a prepared object, and shows a confirmation dialog that applies
 * it, reloads the view model and reschedules reminders. A shared busy flag disables the controls
 * while work runs, and the message state drives a final dialog for results and errors.
 */
package com.selbenor.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.PortableBackup
import com.selbenor.android.platform.LocalReminders
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DataBackupSettings(state: RecordsState, vm: RecordsViewModel) {
    val access = rememberProAccess()
    val context = LocalContext.current
    val backup = (context.applicationContext as YaJiApplication).backup
    val scope = rememberCoroutineScope()
    // Tracks only this screen's work; the buttons are also disabled while the records state is
    // busy or has an active id.
    var busy by remember { mutableStateOf(false) }
    // Carries the exported temporary file from the export coroutine to the save callback, which is
    // the only place that consumes and deletes it.
    var output by rememberSaveable { mutableStateOf<File?>(null) }
    var incoming by remember { mutableStateOf<PortableBackup.Prepared?>(null) }
    var replace by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val source = output
        // Cleared before any work starts, so a later picker result can never reuse a file that was
        // already handled.
        output = null
        // The coroutine runs even when the picker was cancelled and the URI is null, so the
        // finally block still deletes the temporary file.
        if (source != null) scope.launch {
            busy = true
            try {
                // Access is checked again here because the picker result arrives after the button
                // press that first checked it.
                if (uri != null && access.require()) {
                    withContext(Dispatchers.IO) {
                        // The "wt" mode truncates the target, so overwriting a longer existing
                        // document leaves no old trailing bytes; a null stream fails through the
                        // !! and ends in the catch.
                        context.contentResolver.openOutputStream(uri, "wt")!!.use { target ->
                            source.inputStream().use { it.copyTo(target) }
                            target.flush()
                        }
                    }
                    message = "备份已导出"
                }
            } catch (error: Exception) {
                // An error message is shown only when AppLanguage.known accepts it; any other
                // message, or a null one, is replaced by the generic text.
                message = error.message?.takeIf(AppLanguage::known) ?: "导出失败"
            } finally {
                source.delete()
                busy = false
            }
        }
    }
    val load = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && access.require()) scope.launch {
            busy = true
            try {
                incoming = backup.read(uri)
                // Every newly read backup starts with setting replacement unchecked.
                replace = false
            } catch (error: Exception) {
                message = error.message?.takeIf(AppLanguage::known) ?: "备份校验失败"
            } finally {
                busy = false
            }
        }
    }
    SettingsGroup("数据与备份") {
        Text(L("备份包含照片、记录、复诊费用和治疗设置。导入保留本机已有数据。"), Modifier.padding(16.dp))
        TextButton({
            if (access.require()) {
                scope.launch {
                    try {
                        busy = true
                        output = backup.export()
                        // The filename uses the ISO local date. Busy is reset in the finally block
                        // as soon as the picker launches, and the save callback sets it again
                        // while it copies.
                        save.launch("YAJI-${LocalDate.now()}.zip")
                    } catch (error: Exception) {
                        message = error.message?.takeIf(AppLanguage::known) ?: "导出失败"
                    } finally {
                        busy = false
                    }
                }
            }
        }, Modifier.fillMaxWidth(), !busy && !state.busy && state.activeId == null) { Text("导出本机备份") }
        TextButton({
            if (access.require()) load.launch(arrayOf("application/zip", "application/octet-stream"))
        }, Modifier.fillMaxWidth(), !busy && !state.busy && state.activeId == null) { Text("从备份导入") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
        Text(
            L("请先结束摘下计时再导入或导出。备份上限为 256 MiB。"),
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
    incoming?.let { prepared ->
        AlertDialog({
            // Dismissing from outside the dialog is ignored while an import is running, so the
            // prepared file is not deleted during apply.
            if (!busy) {
                prepared.file.delete()
                incoming = null
            }
        }, confirmButton = {
            TextButton({
                if (!access.require()) Unit
                else scope.launch {
                    try {
                        busy = true
                        // The checkbox state decides whether the backup's settings are applied.
                        val result = backup.apply(prepared, replace)
                        vm.reload()
                        // Reminders are rescheduled after the import, since apply may have
                        // replaced the reminder settings.
                        LocalReminders.reschedule(context)
                        message = L("导入完成") + " · " + L("记录") + " ${result.records} · " + L("复诊与费用") + " ${result.visits}"
                    } catch (error: Exception) {
                        message = error.message?.takeIf(AppLanguage::known) ?: "导入未完成，请重新打开牙记再试。"
                    } finally {
                        // The prepared file is deleted and the dialog closed whether apply
                        // succeeded or failed.
                        prepared.file.delete()
                        incoming = null
                        busy = false
                    }
                }
            }, enabled = !busy) { Text("导入") }
        }, dismissButton = {
            TextButton({ prepared.file.delete(); incoming = null }, enabled = !busy) { Text("取消") }
        }, title = { Text("导入备份") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("${L("记录")} ${prepared.records.size} · ${L("照片")} ${prepared.photoCount} · ${L("复诊与费用")} ${prepared.visits.size}")
                Text(prepared.exportedAt)
                Text(L("相同 ID 的记录会跳过；导入不会更改应用语言。"))
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(replace, { replace = it }, enabled = !busy)
                    Text(L("使用备份中的治疗和提醒设置"))
                }
                if (replace) Text(L("仅替换备份中存在的设置；其他本机设置保留。"))
            }
        })
    }
    // The stored text passes through L when it is shown, so both fixed and known error messages
    // display in the app language.
    message?.let { text ->
        AlertDialog({ message = null }, confirmButton = {
            TextButton({ message = null }) { Text("好") }
        }, text = { Text(L(text)) })
    }
}
