/*
 * L() and LF() answer in the language chosen in the settings, from the bundled locale files:
 * initialize reads the stored choice, a later choice switches the dictionary, Chinese keeps the
 * source text, and LF turns the dictionaries' Objective-C specifiers into Java ones.
 */
package com.selbenor.android.platform

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.data.AppSettings
import com.selbenor.android.ui.AppLanguage
import com.selbenor.android.ui.L
import com.selbenor.android.ui.LF
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLanguageTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun reset() {
        AppLanguage.selected = "system"
    }

    @Test
    fun translatesPerChosenLanguage() {
        AppSettings(context).setString("language", "en")
        AppLanguage.initialize(context)
        assertEquals("Reminders", L("提醒"))
        assertEquals("Reminders · 3", LF("%@ · %lld", L("提醒"), 3L))
        AppLanguage.selected = "ja"
        assertEquals("リマインダー", L("提醒"))
        AppLanguage.selected = "zh"
        assertEquals("提醒", L("提醒"))
    }
}
