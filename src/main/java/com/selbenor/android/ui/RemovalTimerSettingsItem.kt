/*
 * Places RemovalTimerSettingsContent inside a group titled 摘戴计时. The caller adds this item only
 * when settings.aligner is true, and this function does no such check itself.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.AppSettings

/**
 * 「摘戴计时」分组（仅 [AppSettings.aligner] 时加入列表）：
 *   * SettingsLink「计时模式」，副标"正计时"/"倒计时"。
 *
 * @param settings 读 countdown。
 * @param removalTimer 点击「计时模式」后置为 true。
 */
@Composable
internal fun LazyItemScope.RemovalTimerSettingsItem(
    settings: AppSettings,
    removalTimer: MutableState<Boolean>,
) {
    SettingsGroup(title = "摘戴计时") {
        RemovalTimerSettingsContent(
            settings = settings,
            removalTimer = removalTimer,
        )
    }
}
