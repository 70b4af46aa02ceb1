/*
 * Function object identical in behaviour to OpenOfficialProfileAction, calling openOfficialProfile
 * with the bound context and status state.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenOfficialProfileSecondaryAction(
    private val context: Context,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openOfficialProfile(context, statusState)
    }
}
