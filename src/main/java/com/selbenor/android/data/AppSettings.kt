/*
 * Stores treatment settings, an aligner plan, goal dates and a removal timer in a private
 * SharedPreferences file, and exposes each read as a computed property with a default value and a
 * clamped range. Most writes go through SafePreferences.write. The timer methods instead call
 * commit() directly, and when a commit fails they try to restore the values they saved beforehand
 * and then throw IOException. Removal time is kept in three parts: a JSON map from ISO day strings
 * to milliseconds, a running start time with an accounted-until boundary, and a revision counter.
 * Daily totals add the stored map entry to the live interval counted from effectiveStart. Methods
 * that change the timer or save a plan hold the companion timerLock, so their read-modify-write
 * steps do not interleave across instances.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import com.selbenor.android.domain.AlignerBrand
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerPlan
import com.selbenor.android.domain.AlignerWearMode
import com.selbenor.android.domain.RemovalStatus
import com.selbenor.android.domain.completedWearStatus
import com.selbenor.android.domain.correctedRemovalMillis
import com.selbenor.android.domain.localRecordDay
import com.selbenor.android.domain.removalCountdownDeadline
import com.selbenor.android.domain.removalMillisOnDay
import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Every property reads preferences again on each access, so no value is cached in this object.
 */
class AppSettings(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("treatment", Context.MODE_PRIVATE)
    /**
     * Any stored type other than exactly "aligner", including a missing key, counts as braces.
     */
    val aligner get() = preferences.getString("type", "braces") == "aligner"
    val number get() = preferences.getInt("number", 0)
    val appearance get() = preferences.getString("appearance", "system") ?: "system"
    val language get() = preferences.getString("language", "system") ?: "system"
    val autoExport get() = preferences.getBoolean("autoExport", false)

    fun setAutoExport(value: Boolean) = SafePreferences.write(preferences) { it.putBoolean("autoExport", value) }
    val stage get() = preferences.getString("stage", "常规治疗阶段1") ?: "常规治疗阶段1"
    val started get() = preferences.getString(if (aligner) "alignerStarted" else "treatmentStarted", "").orEmpty()
    /**
     * Counts both end days: a start of 1 March with today 3 March gives 3. A start date that is
     * missing, cannot be parsed, or lies after today gives null.
     */
    fun firstWearDays(today: LocalDate) = runCatching { LocalDate.parse(preferences.getString("treatmentStarted", "").orEmpty()) }.getOrNull()?.takeIf { !it.isAfter(today) }?.let { ChronoUnit.DAYS.between(it, today) + 1 }

    /**
     * A future date fails require before anything is written.
     */
    fun saveTreatmentStart(date: LocalDate, today: LocalDate = LocalDate.now()) {
        require(!date.isAfter(today))
        SafePreferences.write(preferences) {
            // The date origin is cleared only when the day actually changes, and it is cleared in
            // the same editor as the new value.
            if (date.toString() != preferences.getString("treatmentStarted", "")) {
                PortableSettings.clearDateOrigin(it, "treatmentStarted")
            }
            it.putString("treatmentStarted", date.toString())
        }
    }
    /**
     * Stored values outside the range are clamped when read, not rejected.
     */
    val daysPerAligner get() = preferences.getInt("daysPerAligner", 14).coerceIn(0, 365)
    val wearHours get() = preferences.getInt("wearHours", 22).coerceIn(1, 24)
    /**
     * wearHours is clamped to 1..24, so this value lies in 0..23; the default of 22 gives 2.
     */
    val removalLimitHours get() = 24 - wearHours
    /**
     * Only the exact value "down" selects the countdown; a missing key means the timer counts up.
     */
    val countdown get() = preferences.getString("removalTimerMode", "up") == "down"
    /**
     * Tells an explicit choice of timer mode apart from the default.
     */
    val timerModeChosen get() = preferences.contains("removalTimerMode")
    val countdownMinutes: Int get() = preferences.getInt("removalCountdownMinutes", 30).coerceIn(1, 180)
    fun setCountdownMinutes(minutes: Int) { require(minutes in 1..180); SafePreferences.write(preferences) { it.putInt("removalCountdownMinutes", minutes) } }
    fun setCountdownMode(countdown: Boolean) { setString("removalTimerMode", if (countdown) "down" else "up") }
    val countdownDeadline get() = removalCountdownDeadline(timerStart, countdownMinutes)
    val timerStart get() = preferences.getLong("timerStart", 0)
    /**
     * Zero means stopped; setRunning requires now > 0, so a started timer always stores a positive
     * start.
     */
    val running get() = timerStart > 0
    val timerRevision get() = preferences.getLong("timerRevision", 0)
    /**
     * While running, live time counts from the later of the start and the accounted boundary. This
     * stops days already moved into history by normalizeTimer or replaceRemovalTotal from being
     * counted twice. For example, a start at 23:00 that was normalized at midnight counts from
     * midnight. When the timer is stopped, the value is 0.
     */
    val effectiveStart get() = if (running) maxOf(timerStart, preferences.getLong("timerAccountedUntil", 0)) else 0L
    val goalDate get() = preferences.getString(if (aligner) "alignerGoal" else "bracesGoal", "").orEmpty()

    // Aligner stages and schedule configuration
    val totalCount get() = preferences.getInt("totalAligners", 0)
    /**
     * Unknown stored enum values fall back to SINGLE or UNSPECIFIED, soft and hard days are
     * clamped to 1..365, and an alignerStarted value that cannot be parsed becomes null.
     */
    val alignerPlan get() = AlignerPlan(
        total = totalCount,
        number = number,
        singleDays = daysPerAligner,
        mode = AlignerWearMode.entries.firstOrNull { it.stored == preferences.getString("alignerMode", "single") } ?: AlignerWearMode.SINGLE,
        phase = AlignerPhase.entries.firstOrNull { it.stored == preferences.getString("alignerPhase", "single") } ?: AlignerPhase.SINGLE,
        softDays = preferences.getInt("softDays", 7).coerceIn(1, 365), hardDays = preferences.getInt("hardDays", 3).coerceIn(1, 365),
        started = runCatching { LocalDate.parse(preferences.getString("alignerStarted", "").orEmpty()) }.getOrNull(), stage = stage,
        wearHours = wearHours,
        brand = AlignerBrand.entries.firstOrNull { it.stored == preferences.getString("alignerBrand", "") } ?: AlignerBrand.UNSPECIFIED,
        customBrand = preferences.getString("customAlignerBrand", "").orEmpty(),
    )
    val alignerGoalSource get() = preferences.getString("alignerGoalSource", "auto").orEmpty()
    /**
     * Aligners on an auto goal take the result from the plan. Otherwise the stored goal date is
     * parsed, and a blank or malformed date gives null; a past date gives a negative count.
     */
    fun goalRemaining(today: LocalDate) = if (aligner && alignerGoalSource != "manual") alignerPlan.remainingDays(today) else runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(goalDate)) }.getOrNull()
    fun effectiveGoalDate(today: LocalDate) = if (aligner && alignerGoalSource != "manual") alignerPlan.estimatedGoal(today) else runCatching { LocalDate.parse(goalDate) }.getOrNull()
    val dueEnabled get() = preferences.getBoolean("timerDue", true)
    val advanceEnabled get() = preferences.getBoolean("timerAdvance", true)
    /**
     * The range 0..1440 allows up to one day of advance notice.
     */
    val advanceMinutes get() = preferences.getInt("timerAdvanceMinutes", 5).coerceIn(0, 1440)
    val timerSound get() = preferences.getBoolean("timerSound", true)

    fun setString(key: String, value: String) = SafePreferences.write(preferences) { it.putString(key, value) }
    /**
     * Stores the complement of the limit: a limit of 2 becomes wearHours 22. Out-of-range limits
     * are clamped first, so 30 becomes 23 and is stored as wearHours 1.
     */
    fun setRemovalLimit(hours: Int) = SafePreferences.write(preferences) { it.putInt("wearHours", 24 - hours.coerceIn(0, 23)) }
    /**
     * Parsed anew on every access, so a caller that changes the map must keep this copy and write
     * it back. A malformed stored string makes JSONObject throw.
     */
    private val history get() = JSONObject(preferences.getString("removalHistory", "{}")!!)
    /**
     * A missing entry counts as 0. Unlike removalTotal, this never returns null and does not clamp
     * negative values.
     */
    fun removedMillis(day: LocalDate, now: Long, zone: ZoneId = ZoneId.systemDefault()) = history.optLong(day.toString()) + removalMillisOnDay(effectiveStart, now, day, zone)
    fun removalTotal(day: LocalDate, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val today = localRecordDay(now, zone)
        if (day > today) return null
        val history = history
        val live = removalMillisOnDay(effectiveStart, now, day, zone)
        // A day with no entry, no live time and no running timer today gives null. A timer that is
        // running today gives a total even when that total is 0.
        if (!history.has(day.toString()) && live == 0L && !(day == today && running)) return null
        // Negative stored values are clamped to 0 before the live part is added.
        return (history.optLong(day.toString()).coerceAtLeast(0) + live).coerceAtLeast(0)
    }
    /**
     * Converts seconds through correctedRemovalMillis, then replaces the day's value as an
     * absolute total while holding the lock.
     */
    fun correctRemovalTotal(day: LocalDate, seconds: Double, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) = synchronized(timerLock) { replaceRemovalTotal(day, correctedRemovalMillis(day, seconds, now, zone), now, zone) }
    /**
     * Deleting a day after today fails require.
     */
    fun deleteRemovalTotal(day: LocalDate, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) = synchronized(timerLock) { require(day <= localRecordDay(now, zone)); replaceRemovalTotal(day, null, now, zone) }

    private fun replaceRemovalTotal(day: LocalDate, total: Long?, now: Long, zone: ZoneId) {
        val today = localRecordDay(now, zone)
        val history = history
        val start = effectiveStart
        // Midnight at the start of today in the zone; any timer time before it belongs to days
        // that are already finished.
        val liveEnd = today.atStartOfDay(zone).toInstant().toEpochMilli()
        var newAccounted = preferences.getLong("timerAccountedUntil", 0)
        // Commit all fully elapsed dates and the committed accounting boundary together
        // before the requested day's absolute value becomes the authoritative override.
        if (running && now > start && start < liveEnd) {
            // Adds each finished day's share of the live interval to any amount already stored, so
            // time already spent is not lost before the override is applied.
            var date = localRecordDay(start, zone)
            while (date < today) {
                val millis = removalMillisOnDay(start, liveEnd, date, zone)
                if (millis > 0) history.put(date.toString(), millis + history.optLong(date.toString()))
                date = date.plusDays(1)
            }
            newAccounted = liveEnd
        }
        // A null total removes the entry, so removalTotal can return null for that day again.
        if (total == null) history.remove(day.toString()) else history.put(day.toString(), total)
        SafePreferences.write(preferences) {
            // The revision bump makes a setRunning call that passes an older expectedRevision
            // return false.
            it.putString("removalHistory", history.toString()).putLong("timerRevision", timerRevision + 1)
            // Editing today stops the timer, because the absolute value replaces today's live
            // part. On other days a running timer keeps going from the advanced boundary.
            if (day == today) it.putLong("timerStart", 0).putLong("timerAccountedUntil", 0)
            else if (running) it.putLong("timerAccountedUntil", newAccounted)
        }
    }

    // Wear status of each day of the month; empty for braces.
    fun completedWearDays(month: YearMonth, now: Long, zone: ZoneId = ZoneId.systemDefault()): Map<LocalDate, RemovalStatus> {
        // Braces produce no statuses.
        if (!aligner) return emptyMap()
        val today = localRecordDay(now, zone)
        val history = history
        val start = effectiveStart
        // mapNotNull drops the days for which completedWearStatus returns null.
        return (1..month.lengthOfMonth()).mapNotNull { d ->
            val day = month.atDay(d)
            val recorded = history.optLong(day.toString()).coerceAtLeast(0)
            // Passes whether a stored entry exists, because a recorded zero is not the same as
            // having no record.
            completedWearStatus(day, today, true, recorded + removalMillisOnDay(start, now, day, zone), wearHours, history.has(day.toString()))?.let { day to it }
        }.toMap()
    }

    /**
     * Returns false without writing when the revision no longer matches or the timer is already in
     * the desired state. Returns true only after a successful commit.
     */
    fun setRunning(desired: Boolean, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault(), expectedRevision: Long? = null): Boolean = synchronized(timerLock) {
        if (expectedRevision != null && expectedRevision != timerRevision) return false
        if (desired == running) return false
        require(now > 0)
        // Snapshot used to restore the stored values if the commit fails.
        val oldStart = timerStart; val oldHistory = preferences.getString("removalHistory", "{}")!!; val oldAccounted = preferences.getLong("timerAccountedUntil", 0); val oldRevision = timerRevision
        val cleaned = preferences.edit().putLong("timerRevision", timerRevision + 1)
        // Starting resets the boundary, so effectiveStart equals the new start.
        if (desired) cleaned.putLong("timerStart", now).putLong("timerAccountedUntil", 0)
        else {
            val updated = history
            // When stopping, live time is spread from effectiveStart through today inclusive and
            // added to existing entries. For example, a timer running from 23:30 to 00:45 gives
            // each of the two days whatever removalMillisOnDay assigns to it.
            var day = localRecordDay(effectiveStart, zone)
            while (!day.isAfter(localRecordDay(now, zone))) {
                val millis = removalMillisOnDay(effectiveStart, now, day, zone)
                if (millis > 0) updated.put(day.toString(), updated.optLong(day.toString()) + millis)
                day = day.plusDays(1)
            }
            cleaned.putString("removalHistory", updated.toString()).putLong("timerStart", 0).putLong("timerAccountedUntil", 0)
        }
        // Tries to restore all four snapshotted values, then throws IOException.
        if (!cleaned.commit()) { preferences.edit().putLong("timerStart", oldStart).putString("removalHistory", oldHistory).putLong("timerAccountedUntil", oldAccounted).putLong("timerRevision", oldRevision).commit(); throw IOException("无法保存计时状态") }
        true
    }

    fun normalizeTimer(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Unit = synchronized(timerLock) {
        // Does nothing when the timer is stopped, when now is not after effectiveStart, or when
        // effectiveStart is already within today.
        if (!running || now <= effectiveStart) return
        val today = localRecordDay(now, zone)
        val liveEnd = today.atStartOfDay(zone).toInstant().toEpochMilli()
        if (effectiveStart >= liveEnd) return
        val updated = history
        var day = localRecordDay(effectiveStart, zone)
        // Stops before today, so today's part stays live and the timer keeps running.
        while (day.isBefore(today)) {
            val millis = removalMillisOnDay(effectiveStart, liveEnd, day, zone)
            if (millis > 0) updated.put(day.toString(), updated.optLong(day.toString()) + millis)
            day = day.plusDays(1)
        }
        val oldH = preferences.getString("removalHistory", "{}")!!; val oldA = preferences.getLong("timerAccountedUntil", 0)
        // Moves the boundary to midnight, so effectiveStart jumps to today and the stored days are
        // not counted again.
        if (!preferences.edit().putString("removalHistory", updated.toString()).putLong("timerAccountedUntil", liveEnd).commit()) { preferences.edit().putString("removalHistory", oldH).putLong("timerAccountedUntil", oldA).commit(); throw IOException("无法保存计时状态") }
    }

    /**
     * Ignores the result of setRunning and passes no expected revision.
     */
    fun toggleTimer(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) { setRunning(!running, now, zone) }

    fun savePlan(
        stage: String,
        started: String,
        days: Int,
        wear: Int,
        total: Int? = null,
        number: Int? = null,
    ) = synchronized(timerLock) {
        // Checks the arguments before any write.
        require(stage.isNotBlank() && days in 1..365 && wear in 1..24)
        // A malformed date throws from parse; a blank date is allowed and stored as empty.
        if (started.isNotBlank()) LocalDate.parse(started)
        SafePreferences.write(preferences) {
            val key = if (aligner) "alignerStarted" else "treatmentStarted"
            // The start key depends on the treatment type, read at the time of the write.
            if (started != preferences.getString(key, "")) PortableSettings.clearDateOrigin(it, key)
            it.putString("stage", stage.trim())
            .putString(if (aligner) "alignerStarted" else "treatmentStarted", started)
            .putInt("daysPerAligner", days).putInt("wearHours", wear)
            // Total and number are written only when given, each within 0..1000.
            if (total != null) { require(total in 0..1000); it.putInt("totalAligners", total) }
            if (number != null) { require(number in 0..1000); it.putInt("number", number) }
        }
    }

    fun saveAlignerPlan(value: AlignerPlan, today: LocalDate = LocalDate.now()) = synchronized(timerLock) {
        // validated(today) is expected to give a start date; a null start throws at the !! below.
        val plan = value.validated(today)
        SafePreferences.write(preferences) {
            val key = "alignerStarted"; val newStarted = plan.started!!.toString()
            if (newStarted != preferences.getString(key, "")) PortableSettings.clearDateOrigin(it, key)
            // Writes every plan field in a single editor, so they are saved together.
            it.putInt("totalAligners", plan.total).putInt("number", plan.number).putInt("daysPerAligner", plan.singleDays).putString("alignerMode", plan.mode.stored).putString("alignerPhase", plan.currentPhase.stored).putInt("softDays", plan.softDays).putInt("hardDays", plan.hardDays).putString("alignerStarted", newStarted).putString("stage", plan.stage).putInt("wearHours", plan.wearHours).putString("alignerBrand", plan.brand.stored).putString("customAlignerBrand", plan.customBrand)
        }
    }

    fun saveGoal(source: String, date: String) {
        // The source must be "auto" or "manual"; a manual date that is not blank must parse.
        require(source in listOf("auto", "manual")); if (source == "manual" && date.isNotBlank()) LocalDate.parse(date)
        SafePreferences.write(preferences) {
            // The goal source is stored only for aligners.
            if (aligner) it.putString("alignerGoalSource", source)
            // An auto source on an aligner leaves any stored manual date unchanged.
            if (source == "manual" || !aligner) {
                val key = if (aligner) "alignerGoal" else "bracesGoal"
                if (date != goalDate) PortableSettings.clearDateOrigin(it, key)
                // A blank date removes the key, so goalDate falls back to an empty string.
                if (date.isBlank()) it.remove(key) else it.putString(key, date)
            }
        }
    }

    fun confirmAlignerChange(expectedNumber: Int, expectedPhase: AlignerPhase, today: LocalDate = LocalDate.now()) = synchronized(timerLock) {
        // Returns false if the number or phase changed since the caller read them; check fails for
        // braces.
        check(aligner); val current = alignerPlan; if (current.number != expectedNumber || current.currentPhase != expectedPhase) return@synchronized false
        // No next position gives false and writes nothing.
        val next = current.nextPosition() ?: return@synchronized false
        // The next aligner starts today. saveAlignerPlan takes timerLock again, which works
        // because JVM monitors are reentrant.
        saveAlignerPlan(current.copy(number = next.first, phase = next.second, started = today), today)
        true
    }

    companion object {
        /**
         * A single lock in the companion, shared by every AppSettings instance in the process.
         */
        internal val timerLock = Any()
    }
}
