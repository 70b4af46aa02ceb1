/*
 * Removes a composable's two observers when its effect leaves composition: the lifecycle observer
 * from the owner and the stream-state observer from the preview view.
 */
package com.selbenor.android.ui

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

private class PreviewDisposable(
    private val owner: LifecycleOwner,
    private val permissionObserver: LifecycleEventObserver,
    private val preview: PreviewView,
    private val stream: Observer<PreviewView.StreamState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both removals must use the same instances that were registered.
        owner.lifecycle.removeObserver(permissionObserver)
        preview.previewStreamState.removeObserver(stream)
    }
}
