/*
 * Builds the settings list. Each group is added as a LazyColumn item only when the search state
 * matches its SettingsSearchSection, and some groups also need an extra flag (activity entry,
 * subscriptions or aligner). Groups appear in a fixed order. Afterwards the same conditions are
 * checked again over all sections to decide on a no-results item, so the gating here and in that
 * final check must change together.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings

/**
 * 设置页主内容：[LazyColumn] 按搜索文本过滤并分发各分组 item；
 * 搜索文本非空且没有任何分组匹配时，显示空结果项。
 *
 * @param padding 外层传入的内边距。
 * @param listState LazyColumn 的滚动状态。
 * @param showActivityEntry 为 false 时不显示活动入口。
 * @param search 搜索文本 state，过滤 SettingsSearchSection 渲染。
 * @param showSubscriptions 为 false 时不显示订阅分组。
 * @param removalTimer `摘戴计时` section 使用，仅 aligner = true 渲染。
 */
@Composable
internal fun SettingsScreenContent(
    padding: PaddingValues,
    listState: LazyListState,
    showActivityEntry: Boolean,
    search: MutableState<String>,
    showCampaign: MutableState<Boolean>,
    settings: AppSettings,
    welcome: MutableState<Boolean>,
    pro: MutableState<Boolean>,
    hasPro: Boolean,
    showSubscriptions: Boolean,
    showOrders: MutableState<Boolean>,
    state: RecordsState,
    vm: RecordsViewModel,
    plan: MutableState<Boolean>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    removalTimer: MutableState<Boolean>,
    permissionDenied: MutableState<Boolean>,
) {
    // 16dp padding sits inside the scroll area around the items, while the caller's padding is
    // applied separately on the modifier.
    val paddingValues = PaddingValues(16.dp)
    val arrangement = Arrangement.spacedBy(24.dp)
    // The item-building lambda is remembered against the values it captures. search is keyed by
    // its holder, not its text, so the filter reads search.value each time the list content runs.
    val addition = remember(showActivityEntry, search, showCampaign, settings, welcome, pro, hasPro, showSubscriptions, showOrders, state, vm, plan, context, permission, removalTimer, permissionDenied) {
        { lazyColumn: LazyListScope ->
            if (showActivityEntry && matches(search, SettingsSearchSection.Campaign)) {
                // Only this item has an explicit key. The other items use position-based keys,
                // which shift when the filter hides earlier groups.
                lazyColumn.item(key = "campaign-entry") { CampaignEntryCard { showCampaign.value = true } }
            }
            if (matches(search, SettingsSearchSection.Language)) {
                lazyColumn.item { LanguageSettingsItem(settings) }
            }
            if (matches(search, SettingsSearchSection.Display)) {
                lazyColumn.item { DisplaySettingsItem(settings, welcome) }
            }
            if (matches(search, SettingsSearchSection.Pro)) {
                lazyColumn.item { ProSettingsItem(pro, hasPro) }
            }
            if (showSubscriptions && matches(search, SettingsSearchSection.Subscriptions)) {
                lazyColumn.item { SubscriptionsSettingsItem(showOrders) }
            }
            if (matches(search, SettingsSearchSection.Treatment)) {
                lazyColumn.item { PlanSettingsItem(settings, state, vm, plan) }
            }
            if (matches(search, SettingsSearchSection.Photos)) {
                lazyColumn.item { PhotosSettingsItem(settings, context, permission, permissionDenied) }
            }
            if (matches(search, SettingsSearchSection.Photos)) {
                lazyColumn.item { PhotosNoteItem() }
            }
            // Needs settings.aligner as well as a search match, matching the RemovalTimer branch
            // of the no-results check.
            if (settings.aligner && matches(search, SettingsSearchSection.RemovalTimer)) {
                lazyColumn.item { RemovalTimerSettingsItem(settings, removalTimer) }
            }
            if (matches(search, SettingsSearchSection.Reminders)) {
                lazyColumn.item { ReminderSettings() }
            }
            // One item covers several sections: it is added if any section in extras matches, and
            // it receives search itself.
            if (SettingsSearchSection.extras.any { matches(search, it) }) {
                lazyColumn.item { ExtraSettings(state, vm, search.value) }
            }
            if (matches(search, SettingsSearchSection.Update)) {
                lazyColumn.item { AppUpdateSettings() }
            }
            // 搜索文本非空、且按上面同样的显示条件没有任何分组可见时，显示空结果项
            if (search.value.isNotBlank() && SettingsSearchSection.entries.none { section ->
                    when (section) {
                        // Example: with showSubscriptions false and a query that matches only
                        // Subscriptions, no group is added above, every branch here yields false,
                        // and the no-results item appears.
                        SettingsSearchSection.Campaign -> showActivityEntry && matches(search, section)
                        SettingsSearchSection.RemovalTimer -> settings.aligner && matches(search, section)
                        SettingsSearchSection.Subscriptions -> showSubscriptions && matches(search, section)
                        else -> matches(search, section)
                    }
                }
            ) {
                // A query made only of spaces counts as blank, so it never shows this item even
                // when nothing matched.
                lazyColumn.item { NoSearchResultsItem() }
            }
        }
    }
    // reverseLayout is false, so items render top to bottom in the order they were added.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        state = listState,
        contentPadding = paddingValues,
        reverseLayout = false,
        verticalArrangement = arrangement,
        content = addition,
    )
}
