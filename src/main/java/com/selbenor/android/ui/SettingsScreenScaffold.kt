/*
 * Renders the settings screen as a Material 3 Scaffold whose background, top bar and body come
 * from other composables. The class holds every value the screen reads or writes. When invoked, it
 * gives the search state, close callback and scroll flag to the top bar and everything else to the
 * body, so both parts share the same MutableState objects.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selbenor.android.data.AppSettings

class SettingsScreenScaffold(
    private val search: MutableState<String>,
    private val onClose: () -> Unit,
    private val scrolled: State<Boolean>,
    private val listState: LazyListState,
    private val showActivityEntry: Boolean,
    private val showCampaign: MutableState<Boolean>,
    private val settings: AppSettings,
    private val welcome: MutableState<Boolean>,
    private val pro: MutableState<Boolean>,
    private val hasPro: Boolean,
    private val showSubscriptions: Boolean,
    private val showOrders: MutableState<Boolean>,
    private val state: RecordsState,
    private val vm: RecordsViewModel,
    private val plan: MutableState<Boolean>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val removalTimer: MutableState<Boolean>,
    private val permissionDenied: MutableState<Boolean>,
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
