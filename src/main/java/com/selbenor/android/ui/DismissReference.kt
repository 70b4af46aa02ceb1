/*
 * Wraps a close callback and a job state as a function object that passes both to dismiss when
 * called.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DismissReference(
    private val close: () -> Unit,
    private val jobDelegate: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() = dismiss(close, jobDelegate)
}

/** Cancels the job still running for the sheet, if any, then closes it. */
internal fun dismiss(close: () -> Unit, jobDelegate: MutableState<Job?>) {
    jobDelegate.value?.cancel()
    jobDelegate.value = null
    close()
}
