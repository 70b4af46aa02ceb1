/*
 * Puts RecordFirstHelp into a lazy list item, passing false and the onGuide callback.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RecordFirstHelpItem(onGuide: () -> Unit) {
    RecordFirstHelp(false, onGuide)
}
