/*
 * Callable object that passes each millisecond value straight to viewModel.changeDraftTime.
 */
package com.selbenor.android.ui

class DraftTimeChanger(private val viewModel: RecordsViewModel) : Function1<Long, Unit> {
    override fun invoke(ms: Long) {
        viewModel.changeDraftTime(ms)
    }
}
