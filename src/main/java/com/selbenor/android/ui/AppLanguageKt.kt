/*
 * Provides locale-aware helpers built on AppLanguage.code(): date, month and weekday formatting,
 * plain and formatted translation, and a composable that makes the chosen language the locale for
 * everything composed inside it. Every helper reads the current code on each call, so results
 * follow a change of selection without any caching.
 */
@file:JvmName("AppLanguageKt")

package com.selbenor.android.ui

import android.content.res.Configuration
import android.text.format.DateFormat
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.CompositionLocalProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

fun appLocale(): Locale = Locale.forLanguageTag(AppLanguage.code())
fun localizedDate(day: LocalDate): String = day
    .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(appLocale()))

/**
 * Asks the platform for its best pattern for the "yMMMM" skeleton, so each language gets its own
 * order and wording for the full month name and year.
 */
fun localizedMonth(month: YearMonth): String = month.format(
    DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(appLocale(), "yMMMM"),
        appLocale(),
    ),
)

fun calendarWeekdays(): List<String> {
    val sunday = DayOfWeek.SUNDAY
    // Week starts on Sunday: Sunday followed by Monday..Saturday
    val order = listOf(sunday) + DayOfWeek.entries.dropLast(1)
    return order.map { day ->
        val narrow = appLocale().language in listOf("zh", "ja", "ko")
        day.getDisplayName(if (narrow) TextStyle.NARROW else TextStyle.SHORT,
            appLocale())
    }
}

fun L(text: String): String = AppLanguage.translate(text)

/**
 * Formats a translated pattern with the values, using the app locale for digits and separators;
 * passing too few values makes String.format throw.
 */
fun LF(pattern: String, vararg values: Any?): String {
    val locale = Locale.forLanguageTag(AppLanguage.code())
    // Dictionary patterns use Objective-C style specifiers, so %lld and %ld become %d and %@
    // becomes %s before Java formatting.
    val normalized = L(pattern)
        .replace("%lld", "%d")
        .replace("%ld", "%d")
        .replace("%@", "%s")
    return String.format(locale, normalized, *values)
}

/**
 * A dialog, sheet or menu composes in a window of its own, which takes its context and
 * configuration from the activity again; content there that reads res/ enters this scope anew.
 */
@Composable
fun AppLanguageScope(content: @Composable () -> Unit) {
    val settings = rememberAppSettings()
    val base = LocalContext.current
    val baseConfig = LocalConfiguration.current
    // Assigning during composition keeps AppLanguage in step with the stored setting before code()
    // is read. L() calls inside content therefore resolve to this same language.
    AppLanguage.selected = settings.language
    val language = AppLanguage.code()
    // Rebuilt only when the base configuration or the resolved language changes; the copy keeps
    // everything else from the base.
    val config = remember(baseConfig, language) {
        Configuration(baseConfig).apply { setLocale(Locale.forLanguageTag(language)) }
    }
    // Content reading LocalContext gets resources resolved with the overridden locale.
    val context = remember(base, config) {
        ContextThemeWrapper(base, 0).apply { applyOverrideConfiguration(config) }
    }
    CompositionLocalProvider(
        LocalContext provides context,
        LocalConfiguration provides config,
        content = content,
    )
}
