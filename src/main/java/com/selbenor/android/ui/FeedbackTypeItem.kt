/*
 * Shows a feedback category picker whose selection lives in a state owned by the caller, so the
 * chosen type survives outside this item.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun LazyItemScope.FeedbackTypeItem(categoryState: MutableState<String>) {
    SettingsGroup("反馈类型") {
        var category by categoryState
        ChoiceRow(
            title = "类型",
            value = (category),
            choices = listOf("功能建议", "使用问题", "拍摄问题", "数据与隐私", "其他").map { it to it },
            onChange = { category = it },
        )
    }
}
