/*
 * Moves a fixed set of treatment, aligner, reminder and expense settings between two local
 * preference stores and a flat JSON object with stable external key names. export reads both
 * stores through the three name maps and turns stored day strings and millisecond removal history
 * into epoch seconds. It then passes the result through validate before returning it. restore runs
 * validate first, writes through one editor per store and commits both only at the end, so nothing
 * is written when validation throws. When replace is false, only keys that are absent locally are
 * filled in.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import com.selbenor.android.domain.AlignerBrand
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports and restores a portable subset of the app and reminder settings as JSON.
 *
 * Date fields are exchanged as epoch seconds and converted to calendar days with
 * the system time zone.
 */
object PortableSettings {
    /**
     * Maps each external JSON key to its key in the app preferences; values are copied with their
     * stored type and not converted.
     */
    private val treatment = mapOf(
        "treatment.type" to "type",
        "treatment.typeChosen" to "typeChosen",
        "treatment.setupCompleted" to "setupCompleted",
        "aligner.currentNumber" to "number",
        "aligner.stageName" to "stage",
        "aligner.totalCount" to "totalAligners",
        "aligner.daysPerAligner" to "daysPerAligner",
        "aligner.dailyWearHours" to "wearHours",
        "aligner.wearMode" to "alignerMode",
        "aligner.currentPhase" to "alignerPhase",
        "aligner.softDays" to "softDays",
        "aligner.hardDays" to "hardDays",
        "aligner.brand" to "alignerBrand",
        "aligner.customBrand" to "customAlignerBrand",
        "android.aligner.goalSource" to "alignerGoalSource",
        "aligner.reminder.dueEnabled" to "timerDue",
        "aligner.reminder.advanceEnabled" to "timerAdvance",
        "aligner.reminder.advanceMinutes" to "timerAdvanceMinutes",
        "aligner.reminder.soundEnabled" to "timerSound",
    )
    /**
     * Same mapping for the reminder preferences store.
     */
    private val reminders = mapOf(
        "settings.appointmentReminder.hour" to "visitHour",
        "settings.appointmentReminder.minute" to "visitMinute",
        "settings.appointmentReminder.threeDaysEnabled" to "visit3",
        "settings.appointmentReminder.oneDayEnabled" to "visit1",
        "settings.appointmentReminder.sameDayEnabled" to "visit0",
        "settings.reminder.enabled" to "recordEnabled",
        "settings.reminder.hour" to "hour",
        "settings.reminder.minute" to "minute",
        "settings.reminder.weekday" to "weekday",
    )
    /**
     * Maps external date keys to app keys that hold a day string; each local key also owns the
     * companion keys local plus ".portableDate" and ".portableEpoch".
     */
    private val dates = mapOf(
        "treatment.startDate" to "treatmentStarted",
        "treatment.goal.aligner" to "alignerGoal",
        "treatment.goal.braces" to "bracesGoal",
        "aligner.currentStartedAt" to "alignerStarted",
    )
    /**
     * Inclusive bounds checked by validate; numeric keys not listed here fall back to the suffix
     * rules or the default range.
     */
    private val ranges = mapOf(
        "aligner.currentNumber" to 1.0..1000.0,
        "aligner.totalCount" to 0.0..1000.0,
        "aligner.daysPerAligner" to 0.0..365.0,
        "aligner.softDays" to 1.0..365.0,
        "aligner.hardDays" to 1.0..365.0,
        "aligner.dailyWearHours" to 1.0..24.0,
        "aligner.reminder.advanceMinutes" to 0.0..1440.0,
        "aligner.removalTimer.accumulated" to 0.0..86_400.0,
    )
    // Expense category keys are stored as JSON strings in the reminder preferences.
    private val expenseKeys = listOf(
        "visit.expenseCategories",
        "visit.deletedExpenseCategories",
        "visit.expenseCategoryColors",
    )

    // Unknown keys are ignored; a known key with the wrong JSON type or an
    // out-of-range value rejects the whole object.
    fun validate(value: JSONObject) {
        // Each of these values is a string holding more JSON, so it is parsed a second time;
        // malformed text makes the JSONObject or JSONArray constructor throw.
        expenseKeys.forEach { key ->
            if (!value.has(key)) return@forEach
            // A non-string value, such as a raw JSON array, is rejected here before any parsing.
            val text = value.get(key) as? String ?: throw IllegalArgumentException("Failed requirement.")
            if (key == "visit.expenseCategoryColors") {
                val colours = JSONObject(text)
                // Colour keys must be deletable category ids or one of the two built-in ids.
                require(colours.length() <= 10_000 && colours.keys().asSequence().all {
                    (ExpenseCategories.deletableID(it) || it in setOf("legacy", "total")) &&
                        colours.getString(it).matches(Regex("[0-9A-Fa-f]{6}"))
                })
            } else {
                val values = JSONArray(text)
                // Both lists are capped at 10,000 entries. Deleted ids must pass deletableID,
                // while active category ids only need to be non-blank and at most 80 characters.
                require(values.length() <= 10_000 && (0 until values.length()).all {
                    val id = values.getString(it)
                    if (key == "visit.deletedExpenseCategories") {
                        ExpenseCategories.deletableID(id)
                    } else {
                        id.isNotBlank() && id.length <= 80
                    }
                })
            }
        }
        // restore reads the accumulated time together with its day, so the pair must travel
        // together.
        if (value.has("aligner.removalTimer.accumulated")) {
            require(value.has("aligner.removalTimer.day"))
        }
        // Only these keys are type-checked; any other key in the object passes validate untouched,
        // and restore never reads it.
        val knownTypes = treatment.keys + reminders.keys + dates.keys + listOf(
            "aligner.wearHistory", "aligner.removalTimer.day", "aligner.removalTimer.accumulated",
            "settings.reminder.frequency",
        )
        knownTypes.forEach { key ->
            if (!value.has(key)) return@forEach
            val element = value.get(key)
            // Wear history keys must parse and print back unchanged, so a month or day without
            // zero padding is rejected. Each removalSeconds must be finite and between 0 and
            // 86,400.
            when (key) {
                "aligner.wearHistory" -> require(
                    element is JSONObject && element.length() <= 100_000 &&
                        element.keys().asSequence().all { date ->
                            LocalDate.parse(date).toString() == date &&
                                element.getJSONObject(date).getDouble("removalSeconds")
                                    .let { it.isFinite() && it in 0.0..86_400.0 }
                        },
                )
                "aligner.wearMode" -> require(element == "single" || element == "dual")
                "aligner.currentPhase" -> require(element == "single" || element == "soft" || element == "hard")
                // Only the stored value of a known brand is accepted.
                "aligner.brand" -> require(
                    element is String &&
                        AlignerBrand.entries.any { it.stored == element },
                )
                "aligner.customBrand" -> require(element is String && element.length <= 80)
                "android.aligner.goalSource" -> require(element == "auto" || element == "manual")
                "treatment.type" -> require(element == "aligner" || element == "braces")
                "settings.reminder.frequency" -> require(element == "weekly" || element == "daily")
                "aligner.stageName" -> require(element is String && element.length < 10_000)
                else -> {
                    // Flag keys are recognised by suffix, for example treatment.typeChosen,
                    // treatment.setupCompleted and every key ending in Enabled. restore uses the
                    // same suffixes to turn numeric flags back into booleans.
                    if (key.endsWith("Enabled") || key.endsWith("Chosen") ||
                        key.endsWith("Completed") || key.endsWith("soundEnabled") ||
                        key == "settings.reminder.enabled"
                    ) {
                        // Flags may be JSON booleans or the numbers 0 and 1.
                        require(element is Boolean || element == 0 || element == 1)
                        // A flag skips the numeric range and whole-number checks below.
                        return@forEach
                    }
                    // Every other key reaching this branch, including the date keys and both
                    // removal timer keys, must be a JSON number.
                    require(element is Number)
                    val number = element.toDouble()
                    // Explicit ranges take priority. Reminder and appointment hour, minute and
                    // weekday keys then use the suffix ranges, and the dates and the removal timer
                    // day use the wide default range.
                    val range = ranges[key] ?: when {
                        key.endsWith("hour") -> 0.0..23.0
                        key.endsWith("minute") -> 0.0..59.0
                        key.endsWith("weekday") -> 1.0..7.0
                        else -> 0.0..32_503_680_000.0
                    }
                    // NaN and infinities fail here, and so do values such as minute 60 or weekday
                    // 0.
                    require(number.isFinite() && number in range)
                    // Only date epochs and the two timer keys may carry fractions. A wear hours
                    // value of 12.5 is rejected even though it lies within 1..24.
                    if (key !in dates &&
                        key != "aligner.removalTimer.day" &&
                        key != "aligner.removalTimer.accumulated"
                    ) require(number % 1.0 == 0.0)
                }
            }
        }
    }

    /**
     * now is in epoch milliseconds and decides which removal history day counts as today.
     */
    fun export(context: Context, now: Long): JSONObject {
        val app = AppSettings(context).preferences
        val reminder = ReminderPreferences(context).preferences
        val exported = JSONObject()
        // Only keys present in the store are exported, each with the type it was stored as.
        treatment.forEach { (external, local) -> if (app.contains(local)) exported.put(external, app.all[local]) }
        // A current number of 0 is outside the valid range, so it is left out.
        if (exported.optInt("aligner.currentNumber") == 0) exported.remove("aligner.currentNumber")
        reminders.forEach { (external, local) -> if (reminder.contains(local)) exported.put(external, reminder.all[local]) }
        // The stored boolean "weekly" becomes the string "weekly" or "daily"; if the key is
        // missing, no frequency is exported.
        if (reminder.contains("weekly")) exported.put("settings.reminder.frequency", if (reminder.getBoolean("weekly", true)) "weekly" else "daily")
        val zone = ZoneId.systemDefault()
        dates.forEach { (external, local) ->
            if (app.contains(local)) {
                // The stored portable epoch is used only while its date still
                // matches the stored day.
                val day = app.getString(local, "").orEmpty()
                // A portable epoch is reused only if it parses as a number and its recorded
                // portableDate equals the current stored day.
                val epochKey = "$local.portableEpoch"
                val imported = app.getString(epochKey, null)
                    ?.toDoubleOrNull()
                    ?.takeIf { app.getString("$local.portableDate", null) == day }
                // Whole epochs are written as longs, so an imported 86400.0 comes back as 86400,
                // while a fractional epoch keeps its fraction. A blank day exports as 0, which
                // restore turns back into a blank day.
                exported.put(
                    external,
                    imported?.let { if (it % 1.0 == 0.0) it.toLong() else it }
                        ?: if (day.isBlank()) 0L else LocalDate.parse(day).atStartOfDay(zone).toEpochSecond(),
                )
            }
        }
        if (app.contains("removalHistory")) {
            // Local history maps day strings to removal milliseconds. Each past day is exported in
            // seconds, so 5,400,000 ms becomes 5400.0.
            val local = JSONObject(app.getString("removalHistory", "{}")!!)
            val portable = JSONObject()
            val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            local.keys().asSequence().forEach { date ->
                if (date != today.toString()) portable.put(
                    date,
                    JSONObject().put("removalSeconds", local.getLong(date) / 1000.0),
                )
            }
            exported.put("aligner.wearHistory", portable)
            // Today's entry is left out of wearHistory and exported instead as the timer day plus
            // accumulated seconds, which restore adds back onto that day.
            if (local.has(today.toString())) {
                exported.put("aligner.removalTimer.day", today.atStartOfDay(zone).toEpochSecond())
                    .put("aligner.removalTimer.accumulated", local.optLong(today.toString()) / 1000.0)
            }
        }
        expenseKeys.forEach { key ->
            if (reminder.contains(key)) exported.put(
                key,
                reminder.getString(key, if (key == "visit.expenseCategoryColors") "{}" else "[]"),
            )
        }
        // Because the export is validated, out-of-range stored values make export throw instead of
        // producing JSON that restore would refuse.
        validate(exported)
        return exported
    }

    /**
     * Removes the remembered portable origin of one date key, so the next export computes the
     * epoch from the stored day; the caller commits the editor.
     */
    fun clearDateOrigin(editor: SharedPreferences.Editor, local: String) {
        editor.remove("$local.portableDate").remove("$local.portableEpoch")
    }

    /**
     * If replace is true, incoming values overwrite local ones; if false, only keys absent locally
     * are set.
     */
    fun restore(context: Context, value: JSONObject, replace: Boolean) {
        validate(value)
        val app = AppSettings(context).preferences
        val reminder = ReminderPreferences(context).preferences
        val appEditor = app.edit(); val reminderEditor = reminder.edit()
        expenseKeys.forEach { key ->
            if (value.has(key) && (replace || !reminder.contains(key))) {
                reminderEditor.putString(key, value.getString(key))
            }
        }
        // Writes one value according to its JSON type and skips values of any other type, such as
        // nested objects. validate has already required whole numbers for the non-flag numeric
        // keys, so toInt drops no fraction.
        fun apply(external: String, local: String, editor: SharedPreferences.Editor, existing: SharedPreferences) {
            if (!value.has(external) || (!replace && existing.contains(local))) return
            when (val item = value.get(external)) {
                is Boolean -> editor.putBoolean(local, item)
                is String -> editor.putString(local, item)
                is Number -> {
                    // Numeric flags are stored as booleans, other numbers as ints.
                    if (external.endsWith("Enabled") || external.endsWith("Chosen") ||
                        external.endsWith("Completed") || external == "settings.reminder.enabled"
                    ) editor.putBoolean(local, item.toInt() != 0)
                    else editor.putInt(local, item.toInt())
                }
            }
        }
        treatment.forEach { (external, local) -> apply(external, local, appEditor, app) }
        reminders.forEach { (external, local) -> apply(external, local, reminderEditor, reminder) }
        // Epochs at or below zero become a blank day. The exact incoming value and the day it
        // produced are stored as the portable origin, so an unchanged day is later exported with
        // the same number.
        dates.forEach { (external, local) ->
            if (!value.has(external) || (!replace && app.contains(local))) return@forEach
            val seconds = value.getDouble(external)
            val day = if (seconds <= 0) "" else Instant.ofEpochMilli((seconds * 1000).toLong())
                .atZone(ZoneId.systemDefault()).toLocalDate().toString()
            appEditor.putString(local, day)
                .putString("$local.portableDate", day)
                .putString("$local.portableEpoch", value.get(external).toString())
        }
        // The frequency string is stored back as the boolean "weekly"; "daily" stores false.
        if (value.has("settings.reminder.frequency") && (replace || !reminder.contains("weekly"))) {
            reminderEditor.putBoolean("weekly", value.getString("settings.reminder.frequency") == "weekly")
        }
        // History is rewritten when either wear history or timer time is supplied, and only if
        // replace is set or no local history exists yet.
        if ((replace || !app.contains("removalHistory")) &&
            (value.has("aligner.wearHistory") || value.has("aligner.removalTimer.accumulated"))
        ) {
            // When replacing with a supplied history, it starts from empty; otherwise incoming
            // days are merged into the existing history and overwrite days present in both.
            val local = if (replace && value.has("aligner.wearHistory")) JSONObject() else JSONObject(app.getString("removalHistory", "{}")!!)
            val portable = value.optJSONObject("aligner.wearHistory")
            // Seconds are converted back to milliseconds, so 5400.0 becomes 5,400,000.
            portable?.let { history -> history.keys().forEach { date -> local.put(date, (history.getJSONObject(date).getDouble("removalSeconds") * 1000).toLong()) } }
            if (value.has("aligner.removalTimer.accumulated")) {
                require(value.has("aligner.removalTimer.day"))
                // The timer day epoch is resolved to a calendar day in the system zone, the same
                // way export produced it.
                val libraryDate = Instant.ofEpochMilli((value.getDouble("aligner.removalTimer.day") * 1000).toLong())
                    .atZone(ZoneId.systemDefault()).toLocalDate().toString()
                val libraryMs = (value.getDouble("aligner.removalTimer.accumulated") * 1000).toLong()
                // For example, if the wear history holds 600 seconds for the timer's day and the
                // accumulated value is 300, that day is stored as 900,000 ms.
                val rightDay = value.optJSONObject("aligner.wearHistory")
                    ?.optJSONObject(libraryDate)
                    ?.let { (it.optDouble("removalSeconds", 0.0) * 1000).toLong() }
                    ?: 0L
                // The timer's accumulated time is added to any history entry
                // for the same day.
                local.put(libraryDate, rightDay + libraryMs)
            }
            // timerRevision is read through a new AppSettings instance and stored one higher
            // alongside the new history.
            appEditor.putString("removalHistory", local.toString())
                .putLong("timerRevision", AppSettings(context).timerRevision + 1)
        }
        // The app store commits first, and if it fails the reminder editor is never committed; a
        // failure of either throws IllegalStateException.
        if (!appEditor.commit() || !reminderEditor.commit()) {
            throw IllegalStateException("无法保存备份设置")
        }
    }
}
