/*
 * Wraps the view model's reload as a no-argument function value.
 */
package com.selbenor.android.ui

private class RecordsReloadAction(private val viewModel: RecordsViewModel) : () -> Unit {
    override fun invoke() = viewModel.reload()
}
