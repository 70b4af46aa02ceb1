/*
 * The settings groups that SettingsScreenContent adds and that have no file of their own:
 * language, display, Pro, subscriptions, the note under the photo group and the empty search
 * result. Rows write through AppSettings or raise the flag whose screen SettingsScreen opens.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings

/** The interface languages as pairs of stored setting value and label; only the label goes through L. */
internal val languageChoices = listOf(
    "system" to "跟随系统",
    "zh" to "简体中文",
    "zh-Hant" to "繁體中文",
    "en" to "English",
    "es" to "Español",
    "ja" to "日本語",
    "ko" to "한국어",
)

/** 「语言」：the stored value is "system" or a language code, as the welcome picker stores it. */
@Composable
internal fun LazyItemScope.LanguageSettingsItem(settings: AppSettings) {
    SettingsGroup("语言") {
        ChoiceRow(
            title = "界面语言",
            value = settings.language,
            choices = languageChoices,
            onChange = { settings.setString("language", it) },
        )
    }
}

/** 「显示」：appearance as YaJiTheme reads it, and the welcome animation shown again. */
@Composable
internal fun LazyItemScope.DisplaySettingsItem(settings: AppSettings, welcome: MutableState<Boolean>) {
    SettingsGroup("显示") {
        ChoiceRow(
            title = "外观",
            value = settings.appearance,
            choices = listOf("system" to "跟随系统", "light" to "亮色", "dark" to "暗色"),
            onChange = { settings.setString("appearance", it) },
        )
        HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
        SettingsLink("欢迎动画") { welcome.value = true }
    }
}

/** 「牙记 Pro」：opens the purchase screen. */
@Composable
internal fun LazyItemScope.ProSettingsItem(pro: MutableState<Boolean>, hasPro: Boolean) {
    SettingsGroup("牙记 Pro") {
        SettingsLink(if (hasPro) "牙记 Pro" else "选择 Pro 方案", if (hasPro) "会员" else null) { pro.value = true }
    }
}

/** 「我的订阅」：opens the order history of the signed-in account. */
@Composable
internal fun LazyItemScope.SubscriptionsSettingsItem(showOrders: MutableState<Boolean>) {
    SettingsGroup("我的订阅") {
        SettingsLink("我的订单") { showOrders.value = true }
    }
}

@Composable
internal fun LazyItemScope.PhotosNoteItem() {
    Text(
        L("照片、提醒与导出数据默认留在本机。相册与导出文件需要您选择位置和访问范围；照片不会上传服务器或参与分析。"),
        modifier = Modifier.padding(horizontal = 16.dp),
        color = formSecondaryColor(),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun LazyItemScope.NoSearchResultsItem() {
    Text(
        L("没有找到相关设置"),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = formSecondaryColor(),
        textAlign = TextAlign.Center,
    )
}
