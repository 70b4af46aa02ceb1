/*
 * The interface language as the welcome and settings pickers set it: the stored choice changes
 * the texts that L() gives inside AppLanguageScope, and "system" follows the device locale.
 */
package com.selbenor.android.ui

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.data.AppSettings
import java.util.Locale
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SettingsLanguageTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val deviceLocale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test fun choiceChangesTextsAndSystemFollowsDevice() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        val settings = AppSettings(context)
        AppLanguage.initialize(context)
        rule.setContent { AppLanguageScope { Text(L("语言")) } }
        rule.onNodeWithText("语言").assertExists()

        settings.setString("language", "en")
        rule.onNodeWithText("Language").assertExists()
        settings.setString("language", "zh")
        rule.onNodeWithText("语言").assertExists()

        // "system" on an English device: the device decides.
        Locale.setDefault(Locale.US)
        settings.setString("language", "system")
        rule.onNodeWithText("Language").assertExists()
    }
}
