/*
 * Cleans the editor files when the screen is left, passing null to cleanExcept.
 */
package com.selbenor.android.ui

internal fun RecordsViewModel.cleanAfterLeave() {
    editorFiles.cleanExcept(null)
}
