/*
 * Cleans the editor files after a record is deleted, passing null to cleanExcept.
 */
package com.selbenor.android.ui

internal fun RecordsViewModel.cleanAfterDelete() {
    editorFiles.cleanExcept(null)
}
