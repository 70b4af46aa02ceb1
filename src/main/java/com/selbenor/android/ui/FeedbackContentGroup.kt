/*
 * Lays out the feedback description and optional contact fields inside a column, separated by a
 * divider. Both values live in states passed in by the caller, who reads them when submitting.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.FeedbackContentGroup(contentState: MutableState<String>, contactState: MutableState<String>) {
    // Property delegation makes the assignment in the change callback write straight into the
    // caller's state.
    var content by contentState
    FeedbackInput(content, { content = it }, "请描述遇到的问题或建议", multiline = true)
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
    var contact by contactState
    // False here is the multiline flag, keeping the contact field single-line.
    FeedbackInput(contact, { contact = it }, "联系方式（可选）", false)
}
