/*
 * Holds the chosen language and per-language string dictionaries, and translates a source string
 * by using it as a key. initialize must run first: it reads the saved setting and loads every
 * bundled locale file into memory. Until then, every lookup returns the input text unchanged.
 * code() turns the selection, or the device locale when following the system, into the dictionary
 * key that translate uses.
 */
package com.selbenor.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selbenor.android.data.AppSettings
import org.json.JSONObject
import java.util.Locale

/** Runtime localization backed by the JSON dictionaries in assets/locales. */
object AppLanguage {
    /**
     * Either "system", which follows the device locale, or a language code; code() maps "zh" to
     * "zh-Hans".
     */
    var selected by mutableStateOf("system")
    private val dictionaries = mutableMapOf<String, Map<String, String>>()

    fun initialize(context: Context) {
        selected = AppSettings(context).language
        listOf("en", "zh-Hant", "es", "ja", "ko").forEach { code ->
            val source = context.assets.open("locales/$code.json")
                .bufferedReader().use { it.readText() }.removePrefix("\uFEFF")
            val object_ = JSONObject(source)
            dictionaries[code] = object_.keys().asSequence().associateWith { object_.getString(it) }
        }
    }

    /**
     * Worked cases: with "system" on a zh-TW device this gives "zh-Hant", on a zh-CN device
     * "zh-Hans", and on fr-FR "en".
     */
    fun code(): String = when {
        selected != "system" -> selected.let { if (it == "zh") "zh-Hans" else it }
        Locale.getDefault().language == "zh" -> if (Locale.getDefault().script == "Hant" ||
            Locale.getDefault().country in listOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
        Locale.getDefault().language in listOf("en", "es", "ja", "ko") -> Locale.getDefault().language
        else -> "en"
    }

    /**
     * Only the English dictionary is consulted, so a key counts as known whenever en.json defines
     * it, whatever the active language.
     */
    fun known(text: String): Boolean = dictionaries["en"]?.containsKey(text) == true

    fun translate(text: String): String = translateFor(text, code())

    /**
     * If no dictionary is loaded for the language or the key is absent, the key text itself is
     * returned.
     */
    fun translateFor(text: String, language: String): String =
        dictionaries[language]?.get(text) ?: text
}
