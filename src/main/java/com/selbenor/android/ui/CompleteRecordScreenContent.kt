/*
 * Builds the record form as one list: a fixed sequence of section objects, each invoked with its
 * LazyItemScope. Every section gets the same record, state and view model. The MutableState
 * holders are passed through as the caller's own objects, not copies. So photo-sheet, type-choice
 * and editor flags live outside this list and survive its recomposition.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selbenor.android.R
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.RecordWithPhotos

/**
 * Flat LazyColumn of the record's form sections.
 *
 * `imePadding` keeps the field rows clear of the keyboard.
 */
internal class CompleteRecordScreenContent(
	private val record: RecordWithPhotos,
	private val state: RecordsState,
	private val vm: RecordsViewModel,
	private val showPhotos: MutableState<Boolean>,
	private val total: Int,
	private val chooseType: MutableState<Boolean>,
	private val editId: MutableState<String?>,
	private val showEditor: MutableState<Boolean>,
) : @Composable (() -> Unit) {
	@Composable
	override fun invoke() {
		// The seven items have no keys or content types, so the list knows them only by position.
		// Reordering these calls changes which section sits at which index.
		LazyColumn(
			modifier = Modifier
				.fillMaxSize()
				.imePadding(),
			contentPadding = PaddingValues(16.dp),
			verticalArrangement = Arrangement.spacedBy(12.dp),
		) {
			item { FormLabel(L("本次记录")) }
			// The photos section gets total and both showPhotos and chooseType. It is the only
			// section handed the photo-sheet and type-choice holders.
			item { RecordFormItem(record, state, vm, showPhotos, total, chooseType) }
			item { FormLabel(stringResource(R.string.tag_contents)) }
			// The editor section gets only state, editId and showEditor, not the view model or the
			// record.
			item {
				ObservationsItem(
					state,
					editId,
					showEditor,
				)
			}
			item { FormLabel(L("备注")) }
			item { CompleteRecordScreenNoteItem(state, vm)(this) }
			// The save item comes last and reads record.photos to decide whether it is enabled.
			item { CompleteRecordScreenSaveItem(vm, record, state)(this) }
		}
	}
}
