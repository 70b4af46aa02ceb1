/*
 * Shows the single 计时模式 link of the removal-timer group. Its subtitle follows settings.countdown,
 * and a tap only raises the removalTimer flag, leaving the caller to act on it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbenor.android.data.AppSettings

/**
 * 「摘戴计时」分组内容：
 *   * SettingsLink「计时模式」，副标"倒计时"/"正计时"，点击把 [removalTimer] 置为 true。
 *
 * @param settings 读 countdown。
 * @param removalTimer 点击后置为 true。
 */
@Composable
internal fun ColumnScope.RemovalTimerSettingsContent(
    settings: AppSettings,
    removalTimer: MutableState<Boolean>,
) {
    val link = "计时模式"
    // countdown true gives "倒计时" and false gives "正计时".
    val mode = if (settings.countdown) "倒计时" else "正计时"
    // Keyed on the state holder, so the same click lambda is reused across recompositions until a
    // different MutableState is passed.
    val onModeClick = remember(removalTimer) {
        {
            removalTimer.value = true
            Unit
        }
    }
    SettingsLink(
        title = link,
        subtitle = mode,
        onClick = onModeClick,
    )
}
