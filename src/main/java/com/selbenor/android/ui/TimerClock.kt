/*
 * Supplies a composable wall-clock reading in milliseconds that a coroutine rewrites every second
 * while the host lifecycle is at least STARTED, so each write recomposes the caller.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Epoch now, advancing once a second but only while the host is STARTED. Resuming
 * refreshes the value instantly.
 */
@Composable
fun rememberTimerClock(): Long {
    val lifecycleOwner = LocalLifecycleOwner.current
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the owner, so a new lifecycle owner cancels the old loop and starts one bound to
    // the new lifecycle.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.longValue = System.currentTimeMillis()
                delay(1000)
            }
        }
    }
    return now.longValue
}
