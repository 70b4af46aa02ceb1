/*
 * Renders a record's tags section in a lazy list item, using DetailTags in its false mode. Below
 * it sits a padded hint in the secondary form color saying a record can take several tags.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RecordTagsItem(state: RecordsState, vm: RecordsViewModel) {
    DetailSection("标签") { DetailTags(state, vm, false) }
    Text(
        L("一条记录可以添加多个标签。"),
        modifier = Modifier.padding(12.dp),
        color = formSecondaryColor()
    )
}
