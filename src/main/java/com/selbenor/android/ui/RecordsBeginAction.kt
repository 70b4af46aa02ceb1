/*
 * Wraps receiver.begin() as a no-argument callback, forwarding each call unchanged.
 */
package com.selbenor.android.ui

private class RecordsBeginAction(private val receiver: RecordsViewModel) : () -> Unit {
    override fun invoke() = receiver.begin()
}
