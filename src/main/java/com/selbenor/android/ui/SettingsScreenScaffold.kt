/*
 * Renders the settings screen as a Material 3 Scaffold whose background, top bar and body come
 * from other composables. The class holds every value the screen reads or writes. When invoked, it
 * gives the search state, close callback and scroll flag to the top bar and everything else to the
 * body, so both parts share the same MutableState objects.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.selbenor.android.data.AppSettings

class SettingsScreenScaffold(
    private val search: androidx.compose.runtime.MutableState<String>,
    private val onClose: () -> Unit,
    private val scrolled: androidx.compose.runtime.State<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val showActivityEntry: Boolean,
    private val showCampaign: androidx.compose.runtime.MutableState<Boolean>,
    private val settings: AppSettings,
    private val welcome: androidx.compose.runtime.MutableState<Boolean>,
    private val pro: androidx.compose.runtime.MutableState<Boolean>,
    private val hasPro: Boolean,
    private val showSubscriptions: Boolean,
    private val showOrders: androidx.compose.runtime.MutableState<Boolean>,
    private val state: RecordsState,
    private val vm: RecordsViewModel,
    private val plan: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val permission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val removalTimer: androidx.compose.runtime.MutableState<Boolean>,
    private val permissionDenied: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override operator fun invoke() {
        // Looked up on each composition and used as the Scaffold container color.
        val completionBackground = completionBackground()
        // search goes to both the top bar and the body, so a change written through one is read by
        // the other on recomposition.
        Scaffold(
            containerColor = completionBackground,
            topBar = { SettingsScreenTopBar(
                search,
                onClose,
                scrolled
            )() },
            content = { SettingsScreenBody(
                listState,
                showActivityEntry,
                search,
                showCampaign,
                settings,
                welcome,
                pro,
                hasPro,
                showSubscriptions,
                showOrders,
                state,
                vm,
                plan,
                context,
                permission,
                removalTimer,
                permissionDenied
            )(it) },
        )
    }
}
