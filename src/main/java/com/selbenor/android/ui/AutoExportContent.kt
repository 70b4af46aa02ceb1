/*
 * Renders a switch that saves to the gallery automatically after each save, with a notice below it
 * while permissionDeniedState is true. Turning the switch on below API 29 without
 * WRITE_EXTERNAL_STORAGE launches the permission request instead of writing the setting. On that
 * path settings.autoExport is left untouched.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selbenor.android.data.AppSettings

@Composable
internal fun ColumnScope.AutoExportContent(
    settings: AppSettings,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDeniedState: MutableState<Boolean>,
) {
    Row(
        Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            L("保存后自动存入相册"),
            Modifier.weight(1f),
        )
        // The switch shows whatever settings.autoExport holds, not a local copy.
        Switch(
            checked = settings.autoExport,
            colors = settingsSwitchColors(),
            onCheckedChange = { enabled ->
                // Below Android 10 writing to the gallery needs the storage permission first
                if (
                    enabled && Build.VERSION.SDK_INT < 29 &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    // The value is written immediately when turning the switch off, or when
                    // turning it on at API 29 or newer or with the permission already granted.
                    // Disabling never asks for permission.
                    settings.setAutoExport(enabled)
                }
            },
        )
    }
    // Shown whenever permissionDeniedState is true. This code only reads that state and never
    // resets it.
    if (permissionDeniedState.value) Text(L("相册权限未开启，记录仍保存在应用内。"), Modifier.padding(16.dp))
}
