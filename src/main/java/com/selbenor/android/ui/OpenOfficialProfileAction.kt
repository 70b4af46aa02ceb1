/*
 * Function object that binds context and status state, then calls openOfficialProfile when
 * invoked.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenOfficialProfileAction(
    private val context: Context,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openOfficialProfile(context, statusState)
    }
}
