/*
 * Binds a context into a no-argument function calling openFeedbackEmail.
 */
package com.selbenor.android.ui

import android.content.Context

internal class OpenFeedbackEmailAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openFeedbackEmail(context)
    }
}
