/*
 * Cleans the editor files after a record is discarded, passing null to cleanExcept.
 */
package com.selbenor.android.ui

internal fun RecordsViewModel.cleanAfterDiscard() {
    editorFiles.cleanExcept(null)
}
