/*
 * Renders the record's note as a borderless text field inside a form group. The text and the busy
 * flag come from RecordsState, and edits go to the view model.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Note section.
 */
internal class CompleteRecordScreenNoteItem(
	private val state: RecordsState,
	private val vm: RecordsViewModel,
) : @Composable ((LazyItemScope) -> Unit) {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		FormGroup {
			// Every container and indicator color is transparent, so only the text and placeholder
			// show. The field is three to six lines tall and is disabled while busy. remember(vm)
			// keeps one change handler across recompositions until vm changes.
			TextField(
				value = state.note,
				onValueChange = remember(vm) { NoteChanger(vm) },
				modifier = Modifier.fillMaxWidth(),
				enabled = !state.busy,
				placeholder = { Text(L("添加备注")) },
				maxLines = 6,
				minLines = 3,
				colors = TextFieldDefaults.colors(
					focusedContainerColor = Color.Transparent,
					unfocusedContainerColor = Color.Transparent,
					disabledContainerColor = Color.Transparent,
					focusedIndicatorColor = Color.Transparent,
					unfocusedIndicatorColor = Color.Transparent,
					disabledIndicatorColor = Color.Transparent,
					focusedPlaceholderColor = formSecondaryColor(),
					unfocusedPlaceholderColor = formSecondaryColor(),
				),
			)
		}
	}
}
