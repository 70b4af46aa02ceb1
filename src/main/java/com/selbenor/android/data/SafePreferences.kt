/*
 * Applies a caller-supplied batch of edits to a SharedPreferences file as one commit. If the
 * commit fails, it rebuilds the file from a snapshot taken beforehand and then throws IOException.
 * It takes AppSettings.timerLock, so its writes cannot interleave with those of
 * ReminderPreferences.
 */
package com.selbenor.android.data

import android.content.SharedPreferences
import java.io.IOException

object SafePreferences {
    fun write(
        prefs: SharedPreferences,
        block: (SharedPreferences.Editor) -> Unit
    ) = synchronized(AppSettings.timerLock) {
        // The snapshot is read before any edit, and recovery clears the file and puts back each
        // value by type; values of any other type are skipped.
        val before = prefs.all
        val editor = prefs.edit().apply(block)
        if (!editor.commit()) {
            val recovery = prefs.edit().clear()
            before.forEach { (key, value) ->
                when (value) {
                    is Boolean -> recovery.putBoolean(key, value)
                    is Int -> recovery.putInt(key, value)
                    is Long -> recovery.putLong(key, value)
                    is Float -> recovery.putFloat(key, value)
                    is String -> recovery.putString(key, value)
                    is Set<*> ->
                        @Suppress("UNCHECKED_CAST")
                        recovery.putStringSet(key, value as Set<String>)
                }
            }
            recovery.commit()
            throw IOException("无法保存设置")
        }
    }
}
