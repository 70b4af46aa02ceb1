/*
 * Unregisters a SharedPreferences change listener when its Compose DisposableEffect leaves
 * composition, undoing a registration made elsewhere.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
    private val prefs: android.content.SharedPreferences,
    private val listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
