/*
 * Lets a DisposableEffect return a lifecycle observer registration, so disposing the effect
 * removes the observer from its owner's lifecycle.
 */
package com.selbenor.android.ui.welcome

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
