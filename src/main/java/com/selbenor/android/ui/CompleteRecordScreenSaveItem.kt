/*
 * Draws the full-width save button at the end of the form, which calls the view model's save.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.RecordWithPhotos

internal class CompleteRecordScreenSaveItem(
	private val vm: RecordsViewModel,
	private val record: RecordWithPhotos,
	private val state: RecordsState,
) : @Composable ((LazyItemScope) -> Unit) {
	@Composable
	override fun invoke(scope: LazyItemScope) {
		// The button is enabled only when the record has at least one photo and state.busy is
		// false. With zero photos it stays disabled whatever the busy flag is. The bound reference
		// vm::save is remembered per vm, so onClick keeps the same instance across recompositions.
		Button(
			onClick = remember(vm) { vm::save },
			modifier = Modifier
				.fillMaxWidth()
				.padding(top = 20.dp, bottom = 24.dp)
				.heightIn(min = 56.dp),
			enabled = record.photos.isNotEmpty() && !state.busy,
			colors = ButtonDefaults.buttonColors(
				containerColor = MaterialTheme.colorScheme.surface,
				contentColor = MaterialTheme.colorScheme.primary,
			),
			content = { Text(L("保存记录")) },
		)
	}
}
