/*
 * Stores in the private "welcome" preferences whether the welcome flow is finished; completed
 * reads false until complete() stores true.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences

class WelcomePreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("welcome", Context.MODE_PRIVATE)
    val completed: Boolean get() = preferences.getBoolean("glassOrbitCompleted", false)
    fun complete() = SafePreferences.write(preferences) { it.putBoolean("glassOrbitCompleted", true) }
}
