/*
 * Wraps the backup settings as a lazy-list item by delegating straight to DataBackupSettings.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DataBackupItem(state: RecordsState, vm: RecordsViewModel) {
    DataBackupSettings(state, vm)
}
