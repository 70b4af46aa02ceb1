/*
 * Gives a composable the Pro gate for the current billing state of the application's controller.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.selbenor.android.YaJiApplication

@Composable
fun rememberProAccess(): ProAccess {
    val context = LocalContext.current
    val billing = remember { (context.applicationContext as YaJiApplication).billing }
    val state by billing.state.collectAsState()
    return remember(state.entitlement) { ProAccess(state.entitlement) }
}
