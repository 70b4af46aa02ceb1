/*
 * Shows the mode tabs as a lazy list item, passing the tabs the negation of the pro access flag.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ComparisonModeTabsItem(
    private val selection: ComparisonSelection,
    private val access: ProAccess,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ComparisonModeTabs(selection, !access.enabled)
    }
}
