/*
 * Wipes user data: editor files, reminder and capture-session preferences, timer and
 * removal-history settings, notifications, and shared and report files. The result is false if any
 * file could not be deleted.
 */
package com.selbenor.android.ui

import android.app.NotificationManager
import android.content.Context
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.ReminderPreferences
import com.selbenor.android.platform.LocalReminders
import java.io.File

internal fun RecordsViewModel.clearAllRecordData(): Boolean {
    editorFiles.cleanExcept(null)
    // リマインダー設定と撮影セッションは同期コミットで消去し、失敗時は例外にする。
    check(ReminderPreferences(application).preferences.edit().clear().commit())
    check(
        application.getSharedPreferences("capture-session", Context.MODE_PRIVATE)
            .edit().clear().commit()
    )
    application.getSystemService(NotificationManager::class.java)?.cancelAll()
    // These removals use apply, which is asynchronous, and they do not affect the returned result.
    AppSettings(application).preferences.edit()
        .remove("timerStart")
        .remove("removalHistory")
        .apply()
    // apply updates the settings in memory at once, so no alarm of the stopped timer is scheduled.
    LocalReminders.reschedule(application)
    // cacheDir の共有用ファイルを削除する。削除できないものがあっても残りは削除を続ける。
    var ok = true
    // A missing directory gives null from listFiles and is treated as empty. Subdirectories are
    // skipped.
    listOf("shared-records").forEach { d ->
        application.cacheDir.resolve(d).listFiles().orEmpty()
            .filter(File::isFile).forEach { if (!it.delete()) ok = false }
    }
    // filesDir の visit-reports 内のファイルも同様に削除する。
    application.filesDir.resolve("visit-reports").listFiles().orEmpty()
        .filter(File::isFile).forEach { if (!it.delete()) ok = false }
    return ok
}
