/*
 * Hands out the AppSettings that composables read, rebuilt whenever a stored preference changes,
 * so rows that write through settings re-read their values on the next composition.
 */
package com.selbenor.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selbenor.android.data.AppSettings

// Rebuilds AppSettings whenever a stored preference changes so readers recompose.
@Composable
fun rememberAppSettings(): AppSettings {
    // The application context is used so the preferences object and its listener are not tied to
    // an activity that may be recreated.
    val context = LocalContext.current.applicationContext
    // This AppSettings instance is created only to reach its preferences, and it is kept for as
    // long as the context is unchanged, so the DisposableEffect key below stays stable and the
    // listener is not registered again on every recomposition.
    val preferences = remember(context) { AppSettings(context).preferences }
    var refresh by remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        // SharedPreferences keeps its change listeners weakly, so this listener must stay strongly
        // referenced; the onDispose lambda captures it, which keeps it alive until the effect
        // ends.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh += 1 }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops a closed screen from bumping the counter and avoids
        // registering twice when the effect restarts.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each change bumps refresh (0 to 1 to 2 and so on), and because refresh is a remember key, a
    // new AppSettings is built and every reader gets a new object and recomposes; when no change
    // happens, the same instance is reused.
    return remember(context, refresh) { AppSettings(context) }
}
