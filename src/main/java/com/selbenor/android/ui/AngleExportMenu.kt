/*
 * Adds two export entries to a dropdown, and each one closes the menu before doing anything else.
 * The first entry always calls exportAngle directly with true as the last argument. The second
 * entry passes false instead, and it may first have to request the legacy storage write
 * permission.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.AngleExportMenu(
    access: ProAccess,
    angle: AngleViewModel,
    scope: CoroutineScope,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    exportMenu: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // Closing the menu before the export starts keeps it from staying open while exportAngle runs.
    DropdownMenuItem(
        text = { Text(L("导出医生报告 / 不带病人信息")) },
        onClick = {
            exportMenu.value = false
            exportAngle(access, angle, scope, context, message, true)
        }
    )
    DropdownMenuItem(
        text = { Text(L("导出医生报告 / 带病人信息")) },
        onClick = {
            exportMenu.value = false
            // Before Android 10 writing to shared storage needs the legacy permission.
            if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // On this branch only the permission request is launched, and no export starts
                // from this click.
                permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                exportAngle(access, angle, scope, context, message, false)
            }
        }
    )
}
