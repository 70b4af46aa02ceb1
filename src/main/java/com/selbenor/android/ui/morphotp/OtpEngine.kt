/*
 * Drives an animated six-digit code field and, while autoplay is on, a demo script that types a
 * wrong code and then the right one. The host calls step once per frame. Each step advances now,
 * steps every Driven track and cell track, fires due one-shot timers and script entries, then
 * bumps frame so Compose readers recompose. Input arrives through type, tapRow and resend. enter
 * filters the digits, mirrors them into shown and calls sync. A full code is verified after a
 * short delay, either locally against code or through submit, whose answer comes back through
 * complete. Each phase change cross-fades the three phase layers and resyncs the cells.
 */
package com.selbenor.android.ui.morphotp

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * The code field's state machine as plain mutable state advanced from
 * one frame clock.
 */
internal class OtpEngine(source: String) {
    /** When set, a code the user completes is handed here instead of being
     *  checked against [code]; answer with [complete]. */
    var submit: ((String) -> Unit)? = null

    /** Latest server verdict: true resolves the merge (then [onVerified]),
     *  false runs the error shake; the field was cleared, retype to retry. */
    fun complete(accepted: Boolean) {
        // Ignores a verdict when no code is waiting on submit, so a duplicate answer cannot rerun
        // the merge or the shake.
        if (!verifying) return
        verifying = false
        if (accepted) succeed(user = true) else fail(user = true)
    }

    var onVerified: (() -> Unit)? = null

    /**
     * Keeps only the digits of source and pads with zeros to exactly six, so "12a3" becomes
     * "123000"; this is both the local answer and the code the script types.
     */
    val code: String = (source.filter(Char::isDigit) + "000000").take(6)
    /**
     * Digits entered so far, at most six; written only by enter, fail's delayed clear, touched and
     * reset.
     */
    var value = ""
        private set
    /**
     * Glyph per cell, empty for a blank cell; it can lag value, since fail clears value first and
     * then empties these from the last cell back.
     */
    val shown = Array(6) { "" }

    /** Advanced once per step so readers recompose every frame. */
    val frame = mutableLongStateOf(0)

    /** Bumped to summon the keyboard, negated to dismiss it. */
    val focusRequest = mutableIntStateOf(0)
    /**
     * Counter behind focusRequest, so every summon or dismiss writes a new value even when the
     * same request repeats.
     */
    private var requests = 0

    var imeVisible = false
    /**
     * Set by the host; resume keeps postponing the script only while this and imeVisible are both
     * true.
     */
    var fieldFocused = false
    /**
     * Reduced motion: shorter or instant cell transitions, a single merge travel, and no error
     * shake.
     */
    var reduced = false
    /**
     * Whether the pace script runs; changed only in step, from its autoPlay argument.
     */
    private var playing = false

    /**
     * Used by resendLeft only when submit is set.
     */
    var resendSeconds = 60
    var onTap: () -> Unit = {}
    var onError: () -> Unit = {}
    var onSuccess: () -> Unit = {}

    var phase = Phase.Idle
        /**
         * Every phase change retargets the three 220 ms layer fades and resyncs the cells, since a
         * cell can only be active in Idle.
         */
        private set(next) {
            field = next
            idleShown.timing(if (next == Phase.Idle) 1f else 0f, 220.0)
            errorShown.timing(if (next == Phase.Error) 1f else 0f, 220.0)
            successShown.timing(if (next == Phase.Success) 1f else 0f, 220.0)
            sync()
        }
    /**
     * True when the pace script made the last enter; touched uses it to discard a code the script
     * typed.
     */
    private var byScript = false
    /**
     * True from the hand-off to submit until complete; enter refuses input meanwhile.
     */
    private var verifying = false
    var now = 0.0
        private set
    /**
     * One-shot callbacks keyed by absolute time on now; reset and touched clear them, but not
     * script.
     */
    private val timers = ArrayList<Pair<Double, () -> Unit>>()

    /**
     * Horizontal error-shake offset, recomputed each step from shakeAt.
     */
    var shake = 0f
        private set
    private var shakeAt = -1.0 // -1 at rest, -2 = armed this tick

    /**
     * Merge progress from 0 to 2, the range box blends its two beats across.
     */
    val merge = Driven(0f)
    val check = Driven(0f)

    /** 0→1 pop once the merge has landed. */
    val burst = Driven(0f)
    val errorAmt = Driven(0f)
    val idleShown = Driven(1f)
    val errorShown = Driven(0f)
    val successShown = Driven(0f)
    val cells = List(6) { Cell() }

    /** Engine ticks read as a function of the frame counter so Compose
     *  recomposes every frame without owning the value. */
    fun shown(value: Driven): Float {
        frame.longValue.let { Unit }
        return value.float
    }

    /** Whole seconds until resend is offered again; 30 without [submit]. */
    fun resendLeft(): Int {
        val interval = if (submit != null) resendSeconds else 30
        // Example: with submit set, resendSeconds 60 and 12.7 s since resendFrom, floor gives 12
        // and 48 remain; the result never drops below 0.
        return maxOf(0, interval - floor(maxOf(0.0, now - resendFrom)).toInt())
    }

    var resendFrom = 0.0
        private set

    /** A user touch pauses the pace script, clears a code it had typed
     *  and resumes it 4s later. */
    private fun touched(): Boolean {
        // With the script stopped, a touch changes nothing and reports nothing cleared.
        if (!playing) return false
        script.clear()
        var cleared = false
        // Eat the demo's in-flight code so a mid-scene tap can't complete
        // an auto-typed code as the user's own.
        if (byScript && phase == Phase.Idle && value.isNotEmpty()) {
            timers.clear()
            value = ""
            byScript = false
            shown.fill("")
            sync()
            cleared = true
        }
        // A later touch clears this entry and schedules a new one, so the script resumes 4 s after
        // the last touch.
        script.add((now + 4.0f) to { resume() })
        // Tells type that the script's digits were wiped, so it drops them from the incoming text.
        return cleared
    }

    /** With the field focused and the keyboard up someone may be typing:
     *  keep waiting instead of restarting under them. */
    private fun resume() {
        if (fieldFocused && imeVisible) {
            script.add((now + 4.0f) to { resume() })
            return
        }
        // Clear the field, then restart the pace script.
        reset()
        // runScript schedules its steps relative to now when it runs, so the whole demo starts 1 s
        // after this reset.
        script.add((now + 0.7f + 0.3f) to { runScript() })
    }

    /** Brings each cell's focus, fill and roll in line with [value] and [shown]. */
    private fun sync() {
        // The next empty slot is active: value "123" makes cell 3 active. A full value has no
        // active cell, because makeActive needs fewer than six digits.
        val idx = min(value.length, 5)
        cells.forEachIndexed { i, cell ->
            val want = shown[i].isNotEmpty()
            val makeActive = phase == Phase.Idle && i == idx && value.length < 6
            // Animations restart only when activity flips, so syncing many times per frame does
            // not retrigger them.
            if (makeActive != cell.active) {
                cell.active = makeActive
                if (makeActive) {
                    cell.focus.set(0f)
                    cell.leave.set(0f)
                    cell.lit.timing(1f, if (reduced) 160.0 else 180.0)
                    if (reduced) cell.focus.set(1f)
                    else cell.focus.spring(1f, 420.0, 1.0)
                } else {
                    cell.lit.timing(0f, 200.0)
                    cell.leave.timing(1f, 200.0) { EaseOut.transform(it.toFloat()).toDouble() }
                }
            }
            // An emptied cell keeps its last glyph, so that digit can roll out while the fill
            // fades.
            if (want && shown[i] != cell.glyph) cell.glyph = shown[i]
            if (want != cell.filled) {
                cell.filled = want
                cell.fill.timing(if (want) 1f else 0f, 180.0)
                if (want) {
                    // 0→1 eased: the digit rolls up in.
                    cell.roll.set(0f)
                    cell.roll.timing(1f, if (reduced) 200.0 else 340.0) { EaseOut.transform(it.toFloat()).toDouble() }
                } else {
                    // 1→2: the digit rolls up and out.
                    cell.roll.timing(2f, 220.0) { EaseOut.transform(it.toFloat()).toDouble() }
                }
            }
        }
    }

    private fun fail(user: Boolean) {
        // Error path: shake, hold 0.75 s, clear value, empty the cells from last to first, then
        // return to Idle after the last cell has cleared.
        phase = Phase.Error
        errorAmt.timing(1f, 120.0)
        if (!reduced) {
            // Shake starts with the tick; seeds the clock origin.
            shakeAt = -2.0
        }
        if (user) onError()
        later(0.75f) {
            value = ""
            errorAmt.timing(0f, 320.0)
            sync()
            for (i in 5 downTo 0) {
                // Delay (5 - i) * 0.03: cell 5 clears at once and cell 0 clears 0.15 s later.
                later((5 - i) * 0.03f) {
                    shown[i] = ""
                    sync()
                }
            }
            later(0.29999998f) { phase = Phase.Idle }
        }
    }

    /** The merge: the row travels in two eased beats, then the check
     *  and the burst come in. */
    private fun succeed(user: Boolean) {
        phase = Phase.Success
        focusRequest.intValue = -(++requests) // dismiss the keyboard
        val easeInOut: (Double) -> Double = { EaseInOut.transform(it.toFloat()).toDouble() }
        if (reduced) {
            merge.timing(2f, 320.0) // one eased travel, no beats
            check.delayedTiming(240.0, 1f, 260.0)
        } else {
            // Beats of 460 and 380 ms; the check and the burst both start 800 ms in.
            merge.sequence(
                Triple(1f, 0.46f * 1000.0, easeInOut),
                Triple(2f, 0.38f * 1000.0, easeInOut),
            )
            // Lands after the travel; eased settle, no spring.
            check.delayedTiming(0.8f * 1000.0, 1f, 0.38f * 1000.0) { EaseOut.transform(it.toFloat()).toDouble() }
            // Impact burst, linear, starting with the check.
            burst.set(0f)
            burst.delayedTiming(0.8f * 1000.0, 1f, 0.62f * 1000.0) { it }
        }
        // onSuccess fires only for the user's code; onVerified also fires after a scripted
        // success.
        later(if (reduced) 0.24f else 0.8f) { if (user) onSuccess() }
        later(if (reduced) 0.65f else 1.57f) { onVerified?.let { it() } }
    }

    private fun verify(user: Boolean) {
        // Scripted codes, and any code typed without a submit hook, are checked locally against
        // code.
        val submit = submit
        if (user && submit != null) {
            // Hand it off and wait for the verdict; `complete` releases
            // `verifying`.
            verifying = true
            submit(value)
            return
        }
        if (value == code) succeed(user) else fail(user)
    }

    private fun enter(text: String, user: Boolean) {
        // Input is dropped outside Idle or while a verdict is pending.
        if (phase != Phase.Idle || verifying) return
        // Example: "12-34567" gives "123456".
        val next = text.filter { it in '0'..'9' }.take(6)
        // Unchanged text returns early, so no second verify timer is queued for the same code.
        if (next == value) return
        value = next
        byScript = !user
        for (i in 0 until 6) shown[i] = next.getOrNull(i)?.toString() ?: ""
        sync()
        // Verifies 280 ms after the sixth digit, so the last digit visibly lands first.
        if (next.length == 6) later(0.28f) {
            // A fresh enter may have started a new code mid-flight; it
            // verifies on its own completion, not this stale timer.
            if (phase == Phase.Idle && !verifying && value == next) verify(user)
        }
    }

    private fun reset() {
        // Back to an empty Idle field: unwinds the error, check, burst and merge animations and
        // restarts the resend countdown; script entries stay queued.
        timers.clear()
        value = ""
        shown.fill("")
        errorAmt.timing(0f, 200.0)
        check.timing(0f, 160.0)
        burst.set(0f)
        merge.timing(0f, if (reduced) 300.0 else 0.7f * 1000.0) { EaseInOut.transform(it.toFloat()).toDouble() }
        resendFrom = now
        phase = Phase.Idle
    }

    /**
     * The pace script: a simulated user typing onto the fake code.
     * They fat-finger it first (a wrong burst, a real field shake),
     * clear, then get it right, paused at the verdict beat.
     */
    private val script = ArrayList<Pair<Double, () -> Unit>>()

    private fun typeCode(digits: String, at: Float) {
        // One keystroke per digit, 0.26 s apart from the offset at; each appends to whatever value
        // holds at the time it fires.
        digits.forEachIndexed { i, _ ->
            script.add((now + at + i * 0.26f) to {
                enter(value + digits[i], false)
            })
        }
    }

    private fun runScript() {
        script.clear()
        // Swap the fourth and fifth digits: visibly one keystroke wrong.
        val typo =
            if (code.length == 6) code.substring(0, 3) + code[4] + code[3] + code[5] else code
        typeCode(if (typo == code) code.reversed() else typo, 0.7f)
        // Then the real code.
        typeCode(code, 4.0f)
        // Clear, then start over.
        script.add((now + 8.6f) to { reset() })
        script.add((now + 10.0f) to { runScript() })
    }

    private fun later(delay: Float, run: () -> Unit) {
        // Due time is absolute on the engine clock, so the delay counts from the current step.
        timers.add((now + delay) to run)
    }

    /** One display tick of [dt] seconds; [autoPlay] starts or stops the pace script. */
    fun step(dt: Double, autoPlay: Boolean) {
        // Only a change of autoPlay starts or stops the script, so passing the same flag every
        // frame has no further effect.
        if (autoPlay != playing) {
            playing = autoPlay
            if (autoPlay) runScript() else script.clear()
        }
        now += dt
        // fail cannot know the tick's time, so it arms with -2 and the next step records now as
        // the shake's start.
        if (shakeAt == -2.0) shakeAt = now
        if (shakeAt >= 0) {
            val k = (now - shakeAt).toFloat()
            if (k > 0.75f) {
                shakeAt = -1.0
                shake = 0f
            } else {
                // A sine whose amplitude starts at 16 and decays with a 0.16 s time constant; it
                // is forced to 0 after 0.75 s.
                shake = (16f * exp(-k / 0.16f) * sin(k * 40.840706f))
            }
        }
        listOf(merge, check, burst, errorAmt, idleShown, errorShown, successShown)
            .forEach { it.step(dt) }
        cells.forEach {
            it.focus.step(dt)
            it.lit.step(dt)
            it.leave.step(dt)
            it.fill.step(dt)
            it.roll.step(dt)
        }
        // Callbacks run after the tracks have stepped, so anything they retarget starts from this
        // frame's values.
        timers.fire()
        script.fire()
        frame.longValue++
    }

    private fun MutableList<Pair<Double, () -> Unit>>.fire() {
        while (true) {
            // Fires due entries earliest first, one at a time, and rescans after each, because a
            // callback may add entries or clear the list; an added entry that is already due fires
            // in the same step.
            val due = filter { it.first <= now }.minByOrNull { it.first } ?: return
            remove(due)
            due.second()
        }
    }

    /** User typed keys (hardware or IME). Their first keystroke pauses
     *  the pace script and discards a mid-scene code, then falls through
     *  to the live path, so the press lands instead of being eaten. */
    fun type(text: String) {
        // Captured before touched can clear value. If the script had typed "12" and the field
        // sends "125", only "5" is entered.
        val typed = value
        enter(if (touched()) text.drop(typed.length) else text, true)
    }

    /** Tap the code row: summon the keyboard, like the real field. */
    fun tapRow() {
        touched()
        if (phase == Phase.Success) {
            if (submit == null) reset() // local check: the field is reusable
            return // with a submit hook the verified state stays
        }
        onTap()
        // A fresh positive value each time, so the keyboard is summoned again after any earlier
        // dismissal.
        focusRequest.intValue = ++requests
    }

    /** Tap "didn't get it": restarts the resend countdown. */
    fun resend() {
        touched()
        onTap()
        // Restarts the countdown without clearing the field or changing the phase.
        resendFrom = now
    }

    /**
     * Geometry of cell [index] at merge progress [m] (0..2) for cells
     * [cellW] wide: three values blended across the two merge beats.
     */
    fun box(index: Int, m: Float, cellW: Float): FloatArray {
        fun mix(a: Float, b: Float, f: Float) = a + (b - a) * f

        // Returns x offset, width and a third value that goes from 15 to 32 over the first beat.
        // Example, cellW 40: at m 0 the cells sit 49 apart and are 40 wide; at m 1 they are 24.8
        // apart and 88.8 wide; at m 2 all sit at x 0 and are 64 wide.
        val mIn = clamp01(m)
        val mOut = clamp01(m - 1)
        val squash = 0.62f * cellW

        return floatArrayOf(
            (index - 2.5f) * mix(mix(9f + cellW, squash, mIn), 0f, mOut),
            mix(mix(cellW, squash + 64f, mIn), 64f, mOut),
            mix(15f, 32f, mIn),
        )
    }
}
