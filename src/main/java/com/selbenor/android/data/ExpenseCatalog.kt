/*
 * Keeps the user's expense categories and their colors in shared preferences as JSON strings.
 * available merges presets, custom categories found in visit history and saved custom names, then
 * hides ids on the deleted list. add and delete change the names array and the deleted array in
 * one SafePreferences.write block, so a category is hidden or restored in both at once. colors
 * starts from the reserved map, keeps valid stored colors, fills in missing ids in sorted order,
 * and writes the map back only when it changed.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ExpenseCatalog(context: Context) {
    private val prefs = ReminderPreferences(context).preferences

    /**
     * Reads the JSON array of strings under key and treats a missing key as an empty list.
     */
    private fun strings(key: String): List<String> {
        val array = JSONArray(prefs.getString(key, "[]")!!)
        return List(array.length()) { array.getString(it) }
    }

    fun available(history: List<VisitExpense>): List<ExpenseCategory> {
        val deleted = strings(ExpenseCategories.deletedKey).toSet()
        // Because distinctBy keeps the first entry for each id, presets win over history and
        // history titles win over saved names: a history title "Taxi" under custom:taxi hides the
        // saved name "taxi".
        return (ExpenseCategories.presets +
            history.filter { it.categoryID.startsWith("custom:") }
                .map { ExpenseCategory(it.categoryID, it.customTitle) } +
            strings(ExpenseCategories.namesKey).map {
                ExpenseCategory(ExpenseCategories.customID(it), it)
            })
            .distinctBy { it.id }
            .filter { it.id !in deleted }
    }

    fun delete(category: ExpenseCategory) {
        require(ExpenseCategories.deletableID(category.id))
        SafePreferences.write(prefs) {
            // A custom category that visit history still uses would come back through available,
            // so adding its id to the deleted list is what keeps it hidden.
            val names = strings(ExpenseCategories.namesKey)
                .filterNot { ExpenseCategories.customID(it) == category.id }
            it.putString(ExpenseCategories.namesKey, JSONArray(names).toString())
                .putString(
                    ExpenseCategories.deletedKey,
                    JSONArray((strings(ExpenseCategories.deletedKey) + category.id).distinct().sorted()).toString()
                )
        }
    }

    fun add(category: ExpenseCategory) {
        require(
            ExpenseCategories.deletableID(category.id) &&
                category.title.isNotBlank() &&
                category.title.length <= 80
        )
        SafePreferences.write(prefs) {
            // Removing the id from the deleted list is also how a hidden preset is restored.
            // Presets get no saved name because they are always listed.
            it.putString(
                ExpenseCategories.deletedKey,
                JSONArray(strings(ExpenseCategories.deletedKey).minus(category.id)).toString()
            )
            if (category.id.startsWith("custom:")) {
                val names = (strings(ExpenseCategories.namesKey) + category.title)
                    .distinctBy(ExpenseCategories::customID)
                it.putString(ExpenseCategories.namesKey, JSONArray(names).toString())
            }
        }
    }

    /**
     * Returns a six-digit uppercase hex color for each requested id. The result also includes
     * every reserved id and every valid stored id.
     */
    fun colors(ids: List<String>): Map<String, String> {
        val json = JSONObject(prefs.getString(ExpenseCategories.colorsKey, "{}")!!)
        val assigned = ExpenseCategories.reserved.toMutableMap()
        // Keys are read in sorted order. An entry is dropped if it overrides a reserved id, is not
        // six hex digits, or repeats a color already taken, so the first id alphabetically keeps a
        // shared color.
        for (id in json.keys().asSequence().sorted()) {
            val value = json.optString(id).uppercase()
            if (id !in assigned && value.matches(Regex("[0-9A-F]{6}")) && value !in assigned.values) {
                assigned[id] = value
            }
        }
        // Ids are colored in sorted order, so the same set of ids always gets the same colors,
        // whatever the input order.
        for (id in ids.distinct().sorted()) {
            if (id in assigned) continue
            // Pick the unused palette color farthest from every color already assigned,
            // falling back to the lowest unused RGB value.
            assigned[id] = (0 until 360 step 10).flatMap { hue ->
                listOf(0.40f, 0.65f, 0.85f).map { s ->
                    String.format(
                        Locale.ROOT,
                        "%06X",
                        android.graphics.Color.HSVToColor(floatArrayOf(hue.toFloat(), s, 0.80f)) and 0xFFFFFF
                    )
                }
            }.filter { it !in assigned.values }
                .maxByOrNull { candidate ->
                    assigned.values.minOf { existing ->
                        channels(candidate).zip(channels(existing)).sumOf { (a, b) -> (a - b) * (a - b) }
                    }
                }
                ?: (0..0xFFFFFF).first { String.format(Locale.ROOT, "%06X", it) !in assigned.values }
                    .let { String.format(Locale.ROOT, "%06X", it) }
        }
        // Sorting the keys before encoding gives a stable string for the comparison below.
        val sorted = assigned.toSortedMap()
        val encoded = JSONObject(sorted as Map<*, *>).toString()
        // Preferences are written only when the map changed.
        if (encoded != prefs.getString(ExpenseCategories.colorsKey, "{}")) {
            SafePreferences.write(prefs) { it.putString(ExpenseCategories.colorsKey, encoded) }
        }
        return assigned
    }

    /**
     * Splits a hex color into its red, green and blue values, e.g. "102030" gives [16, 32, 48].
     */
    private fun channels(value: String) = value.toInt(16).let { color ->
        listOf(color shr 16, (color shr 8) and 0xFF, color and 0xFF)
    }
}
