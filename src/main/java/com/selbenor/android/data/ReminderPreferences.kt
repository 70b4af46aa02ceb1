/*
 * Stores reminder settings and a list of appointments in the private "reminders" preference file,
 * with the appointments kept as one JSON array string under "appointments". Every method that
 * changes data reads the whole list through appointments(), edits it in memory, then replaces the
 * full array. Those methods hold AppSettings.timerLock, the same lock SafePreferences.write takes,
 * and JVM monitors are reentrant, so save() can run inside saveWithNextVisit. The code keeps one
 * rule throughout: at most one record has status "upcoming".
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import com.selbenor.android.ui.AppLanguage
import java.io.IOException
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray

class ReminderPreferences(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    val recordEnabled: Boolean get() = preferences.getBoolean("recordEnabled", false)
    /**
     * Getters clamp stored values, so a stored hour of 25 reads as 23 and a negative minute reads
     * as 0; the defaults apply only when the key is absent.
     */
    val hour: Int get() = preferences.getInt("hour", 20).coerceIn(0, 23)
    val minute: Int get() = preferences.getInt("minute", 0).coerceIn(0, 59)
    val weekly: Boolean get() = preferences.getBoolean("weekly", true)
    val weekday: Int get() = preferences.getInt("weekday", 1).coerceIn(1, 7)
    val visitHour: Int get() = preferences.getInt("visitHour", 20).coerceIn(0, 23)
    val visitMinute: Int get() = preferences.getInt("visitMinute", 0).coerceIn(0, 59)

    /**
     * Builds the set from the fixed keys "visit3", "visit1" and "visit0", each defaulting to true,
     * so with nothing stored the result is {3, 1, 0}.
     */
    val visitDays: Set<Int>
        get() = setOf(3, 1, 0).filter { preferences.getBoolean("visit$it", true) }.toSet()

    fun appointments(): List<Appointment> {
        // A missing key parses as an empty array, while malformed JSON makes the JSONArray
        // constructor throw.
        val array = JSONArray(preferences.getString("appointments", "[]"))
        // Dates are strings from LocalDate.toString in ISO form, so text order follows calendar
        // order; records with equal dates are ordered by id.
        return (0 until array.length()).map { Appointment.fromJson(array.getJSONObject(it)) }
            .sortedWith(compareBy({ it.date }, { it.id }))
    }

    fun saveAppointment(
        date: LocalDate,
        id: String? = null,
        completed: Boolean = false,
        note: String = ""
    ) {
        // A record with this id keeps its id, createdAt and other fields; otherwise a new record
        // is built, with a random UUID when no id was given.
        val old = appointments().firstOrNull { it.id == id }
        val base = old ?: Appointment(
            id = id ?: UUID.randomUUID().toString(),
            date = date.toString(),
            createdAt = System.currentTimeMillis(),
            contentLanguage = AppLanguage.code()
        )
        // Completed visits become "past" and others "upcoming", and the note is stored in note;
        // because save() checks the single-upcoming rule, a second open visit fails with
        // IllegalArgumentException.
        save(
            base.copy(
                date = date.toString(),
                completed = completed,
                note = note,
                status = if (completed) "past" else "upcoming",
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /** Persists an appointment and rejects a second upcoming visit. */
    fun save(value: Appointment) = synchronized(AppSettings.timerLock) {
        value.validated()
        // Dropping any record with the same id first makes an edit replace the stored copy instead
        // of duplicating it.
        val items = appointments().filterNot { it.id == value.id } + value
        require(items.count { it.status == "upcoming" } <= 1) { "本机已有下次预约" }
        write(items)
    }

    /**
     * Saves the appointment together with an optional next visit, reusing the existing upcoming visit
     * if there is one.
     */
    fun saveWithNextVisit(value: Appointment, next: LocalDate?) = synchronized(AppSettings.timerLock) {
        if (next == null) {
            save(value)
        } else {
            require(!value.expenseOnly && !next.isBefore(LocalDate.now()))
            value.validated()
            // Another non-expense upcoming record is reused as the next visit, so its id and
            // createdAt survive and only date and updatedAt change; if there is none, a fresh
            // record dated next is created.
            val items = appointments().filterNot { it.id == value.id }
            val old = items.firstOrNull {
                it.status == "upcoming" &&
                    !it.expenseOnly
            }
            val now = System.currentTimeMillis()
            val base = old ?: Appointment(
                id = UUID.randomUUID().toString(),
                date = next.toString(),
                createdAt = now,
                contentLanguage = AppLanguage.code()
            )
            val planned = base.copy(
                date = next.toString(),
                updatedAt = now
            ).validated()
            // The old upcoming record is removed by id and added back as planned, so one write
            // replaces both the edited record and the next visit.
            write(items.filterNot { it.id == old?.id } + value + planned)
        }
    }

    /** Saves or clears the next visit together with the visit reminder time and days in one write. */
    fun saveNextVisit(
        date: LocalDate?,
        hour: Int,
        minute: Int,
        enabledDays: Set<Int>,
        today: LocalDate = LocalDate.now(),
        now: Long = System.currentTimeMillis()
    ) = synchronized(AppSettings.timerLock) {
        require(date == null || !date.isBefore(today))
        require(hour in 0..23 && minute in 0..59 && enabledDays.all { it in setOf(3, 1, 0) })
        val all = appointments()
        // Example: with [A upcoming, B past] and a null date, A is rewritten as "cleared" and the
        // list becomes [B, A]; with no upcoming record and a null date, planned is null and
        // listOfNotNull adds nothing.
        val old = all.firstOrNull { it.status == "upcoming" && !it.expenseOnly }
        val planned = if (date == null) old?.copy(
            status = "cleared",
            updatedAt = now
        ) else (old ?: Appointment(
            id = UUID.randomUUID().toString(),
            date = date.toString(),
            createdAt = now,
            contentLanguage = AppLanguage.code()
        )).copy(
            date = date.toString(),
            updatedAt = now
        ).validated()
        val plannedItems = all.filterNot { it.id == old?.id } + listOfNotNull(planned)
        require(plannedItems.count { it.status == "upcoming" } <= 1)
        // Appointments, visit time and day flags go through one SafePreferences edit, so a failed
        // commit restores the whole file and none of them change.
        SafePreferences.write(preferences) { editor ->
            editor.putString("appointments", JSONArray(plannedItems.map { it.json() }).toString())
                .putInt("visitHour", hour)
                .putInt("visitMinute", minute)
            // Every known key is written, so days missing from enabledDays are stored as false
            // instead of keeping their old value.
            setOf(3, 1, 0).forEach { editor.putBoolean("visit$it", it in enabledDays) }
        }
    }

    fun deleteAppointment(id: String) = synchronized(AppSettings.timerLock) {
        write(appointments().filterNot { it.id == id })
    }

    /**
     * Callers hold timerLock because write takes no lock itself; on a failed commit it puts the
     * previous array back and throws IOException.
     */
    internal fun write(values: List<Appointment>) {
        val next = JSONArray(values.map { it.json() }).toString()
        val previous = preferences.getString("appointments", "[]")!!
        if (!preferences.edit().putString("appointments", next).commit()) {
            preferences.edit().putString("appointments", previous).commit()
            throw IOException("无法保存复诊记录")
        }
    }
}

/** Expense totals of past appointments per currency; amounts are stored in cents. */
fun expenseTotals(values: List<Appointment>): Map<String, BigDecimal> =
    values.filter { it.status == "past" && it.expenseTotal != null }
        .groupBy { it.currency }
        .mapValues { records ->
            records.value.fold(BigDecimal.ZERO) { total, record ->
                total + BigDecimal.valueOf(record.expenseTotal!!, 2)
            }.let { if (it.signum() == 0) BigDecimal.ZERO else it }
        }
