/*
 * Decides at app entry whether to show the welcome screen or the records app, and draws that
 * welcome screen with a language picker. YaJiEntry keeps the show flag in saveable state, seeded
 * from WelcomePreferences, and its onStart records completion before switching to YaJiRecordsApp.
 * YaJiWelcome turns off the light appearance of the status and navigation bars while it is on
 * screen and restores the earlier setting when it leaves. WelcomePreview hosts the same screen in
 * a full-width dialog, where starting simply closes it.
 */
package com.selbenor.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selbenor.android.data.WelcomePreferences
import com.selbenor.android.ui.welcome.GlassIconOrbit

@Composable
fun YaJiEntry(showWelcomeFirst: Boolean = false) {
    val context = LocalContext.current
    val preferences = remember { WelcomePreferences(context) }
    // Saveable so rotation keeps the screen in place; true when the caller forces the welcome or
    // completion was never stored.
    var showWelcome by rememberSaveable { mutableStateOf(showWelcomeFirst || !preferences.completed) }
    var completeFailed by remember { mutableStateOf(false) }
    if (showWelcome) {
        YaJiWelcome(
            onStart = {
                try {
                    // A forced showing leaves the stored completion untouched, so the next normal
                    // launch behaves as before.
                    if (!showWelcomeFirst) preferences.complete()
                    showWelcome = false
                } catch (_: Exception) {
                    // If complete() throws, showWelcome stays true and the error dialog appears
                    // over the still-visible welcome screen.
                    completeFailed = true
                }
            },
        )
    } else {
        YaJiRecordsApp()
    }
    if (completeFailed) {
        AlertDialog(
            onDismissRequest = { completeFailed = false },
            text = { Text(L("请重新打开应用后再试。")) },
            confirmButton = { TextButton(onClick = { completeFailed = false }) { Text(L("好")) } },
        )
    }
}

@Composable
fun YaJiWelcome(onStart: () -> Unit) {
    val activity = LocalActivity.current
    val view = LocalView.current
    // Inside a Dialog the view's parent provides the dialog's own window, so the bar appearance is
    // applied there rather than to the activity window.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val window = dialogWindow ?: activity?.window
    DisposableEffect(window, view) {
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Captured before overwriting so onDispose can restore them; with no window, both fall
        // back to false and nothing is changed.
        val previousStatusLight = controller?.isAppearanceLightStatusBars ?: false
        val previousNavigationLight = controller?.isAppearanceLightNavigationBars ?: false
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        onDispose {
            controller?.isAppearanceLightStatusBars = previousStatusLight
            controller?.isAppearanceLightNavigationBars = previousNavigationLight
        }
    }
    val settings = rememberAppSettings()
    var showLanguagePicker by rememberSaveable { mutableStateOf(false) }
    GlassIconOrbit(
        completed = true,
        title = L("牙记"),
        subtitle = L("开始使用"),
        onOpen = onStart,
        onLanguageTap = { showLanguagePicker = true },
    )
    // Back behaves like the start action, so leaving the welcome screen this way still runs the
    // same completion path.
    BackHandler { onStart() }
    if (showLanguagePicker) {
        AlertDialog(
            onDismissRequest = { showLanguagePicker = false },
            title = { Text(L("语言")) },
            text = {
                Column {
                    // Each pair is the stored setting value and its label; only the label goes
                    // through L.
                    languageChoices.forEach { (value, label) ->
                        TextButton(
                            onClick = {
                                settings.setString("language", value)
                                showLanguagePicker = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(L(label)) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showLanguagePicker = false }) { Text(L("好")) } },
        )
    }
}

@Composable
fun WelcomePreview(onClose: () -> Unit) {
    // Turning off the platform default width lets the welcome content span the full screen width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        YaJiWelcome(onStart = onClose)
    }
}
