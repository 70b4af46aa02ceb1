/*
 * L() and LF() answer in the language chosen in the settings, from the bundled locale files:
 * initialize reads the stored choice, a later choice switches the dictionary, Chinese keeps the
 * source text, and LF turns the dictionaries' Objective-C specifiers into Java ones. A suggestion
 * chip chosen in any language maps back to its Chinese key, which the backup writes.
 */
package com.selbenor.android.platform

import android.app.Application
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.R
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.BackupVocabulary
import com.selbenor.android.ui.AppLanguage
import com.selbenor.android.ui.L
import com.selbenor.android.ui.LF
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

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

    @Test
    fun suggestionChipsOfEveryLanguageMapBackToTheirKeys() {
        AppLanguage.initialize(context)
        val ids = R.array::class.java.fields.filter { it.name.startsWith("suggestions_") }.map { it.getInt(null) }
        fun arrays(language: String): List<List<String>> {
            val config = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
            val resources = context.createConfigurationContext(config).resources
            return ids.map { resources.getStringArray(it).toList() }
        }
        val keys = arrays("zh-CN")
        for (language in listOf("en", "zh-Hant", "es", "ja", "ko")) {
            val shown = arrays(language)
            assertNotEquals(language, keys, shown)
            assertEquals(language, keys, shown.map { items -> items.map { BackupVocabulary.canonical(it, BackupVocabulary.observations) } })
        }
    }
}
