/*
 * Wraps the photo settings in a group titled 「照片」 and passes every argument unchanged to
 * AutoExportContent, which does the actual work.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.AppSettings

/**
 * 「照片」分组。
 *
 * @param settings 交给分组内容显示。
 * @param context 交给分组内容使用。
 * @param permission 权限请求 launcher，交给分组内容使用。
 * @param permissionDenied 权限被拒状态，交给分组内容读写。
 */
@Composable
internal fun LazyItemScope.PhotosSettingsItem(
    settings: AppSettings,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    permissionDenied: MutableState<Boolean>,
) {
    SettingsGroup(title = "照片") {
        // The launcher and the denied flag are shared with the content as is, so any writes it
        // makes land in the caller's state.
        AutoExportContent(
            settings = settings,
            context = context,
            launcher = permission,
            permissionDeniedState = permissionDenied,
        )
    }
}
