/*
 * Callable object that passes each note string straight to viewModel.changeNote.
 */
package com.selbenor.android.ui

class NoteChanger(private val viewModel: RecordsViewModel) : Function1<String, Unit> {
    override fun invoke(note: String) {
        viewModel.changeNote(note)
    }
}
