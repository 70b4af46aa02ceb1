/*
 * Bundles the support message and sheet-visibility holders into a no-argument callback that passes
 * both holders to openSupport.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState

internal class OpenSupportAction(
    private val supportMessage: MutableState<String>,
    private val showSupport: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = supportMessage.let { message -> showSupport.let { sheet -> openSupport(message, sheet) } }
}
