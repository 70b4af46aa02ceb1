/*
 * Keeps one Double that changes only when step(dt) is called, with dt in seconds to match the
 * durations that the public methods convert from milliseconds. Each public method builds a Plan,
 * turns it into a Running state through start, and clears the queue, so a new call drops any
 * queued steps. On each call, step hands the Running state to advance. When that state finishes,
 * step pops the next queued Plan and starts it with no previous state. Motion solves a spring's
 * stiffness once when it is built, then moves it by a closed-form solution each frame.
 */
package com.selbenor.android.ui.morphotp

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * An animated value that is advanced by [step] from a frame clock. It can be
 * set directly, sprung, faded with a timing curve, delayed or driven through
 * a queued sequence of timings.
 */
internal class Driven(initial: Float) {
    var value: Double = initial.toDouble()
        private set

    /**
     * Float view of value, with Double precision lost.
     */
    val float get() = value.toFloat()

    /** Set immediately: cancels in-flight motion and drops anything queued. */
    fun set(next: Float) {
        value = next.toDouble()
        running = null
        queue.clear()
    }

    /** Springs toward [target]; the duration and damping ratio shape the motion. */
    fun spring(target: Float, durationMs: Double, ratio: Double) {
        // Passing durationMs through unchanged is correct, because Motion divides it by 1000
        // itself.
        running = start(Plan.Spring(target.toDouble(), durationMs, ratio), running)
        queue.clear()
    }

    /**
     * Eased fade, quad in/out by default. Starting again toward the same
     * target mid-flight keeps the current origin and elapsed time instead of
     * restarting; a different target starts a new fade from the current value.
     */
    fun timing(target: Float, durationMs: Double, ease: (Double) -> Double = ::quadInOut) {
        // Dividing by 1000 puts duration in seconds, the same unit as the dt that step adds to
        // elapsed.
        running = start(Plan.Timing(target.toDouble(), durationMs / 1000.0, ease), running)
        queue.clear()
    }

    /** A sequence of timed fades: the first starts now, the rest are queued. */
    fun sequence(vararg steps: Triple<Float, Double, (Double) -> Double>) {
        // With no steps, list.first() throws, so a sequence needs at least one Triple.
        val list = steps.map {
            Plan.Timing(it.first.toDouble(), it.second / 1000.0, it.third)
        }
        // The first step may continue a running timing toward the same target; queued steps never
        // do, because step starts them with previous null.
        running = start(list.first(), running)
        queue.clear()
        queue.addAll(list.drop(1))
    }

    /** Starts one timing after a delay; the current motion keeps running until then. */
    fun delayedTiming(
        delayMs: Double,
        target: Float,
        durationMs: Double,
        ease: (Double) -> Double = ::quadInOut,
    ) {
        // The current motion becomes the Delay's previous, so value keeps changing until the delay
        // runs out.
        running = Running.Delay(
            delayMs / 1000.0,
            Plan.Timing(target.toDouble(), durationMs / 1000.0, ease),
            running,
        )
        queue.clear()
    }

    /**
     * A spring with the same target, duration and ratio as the running one
     * keeps running; any other spring starts from the current value with the
     * running spring's velocity. A timing toward the running timing's target
     * keeps its origin and elapsed time.
     */
    private fun start(plan: Plan, previous: Running?): Running = when (plan) {
        is Plan.Spring -> {
            // Velocity carries over only from a running spring; a spring started over a timing or
            // delay begins at velocity 0.
            val spring = previous as? Running.Spring
            val motion = spring?.spring
            val reuse = motion != null && motion.target == plan.target &&
                motion.durationMs == plan.durationMs && motion.ratio == plan.ratio
            if (reuse) previous as Running else Running.Spring(
                Motion(value, plan.target, motion?.velocity ?: 0.0, plan.durationMs, plan.ratio),
            )
        }
        is Plan.Timing -> {
            val timing = previous as? Running.Timing
            if (timing != null && timing.target == plan.target) {
                // The origin and elapsed time are kept but the new duration is taken, so an
                // elapsed time already past the new duration jumps to the target on the next step.
                Running.Timing(plan.target, timing.from, timing.elapsed, plan.duration, plan.ease)
            } else {
                Running.Timing(plan.target, value, 0.0, plan.duration, plan.ease)
            }
        }
    }

    /**
     * Null means idle: step returns at once and value stays put.
     */
    private var running: Running? = null
    private val queue = ArrayDeque<Plan>()

    fun step(dt: Double) {
        val r = running ?: return
        val (next, finished) = advance(r, dt)
        running = if (finished) {
            // When the queue is empty, running becomes null and the motion stops at the last value
            // written.
            queue.removeFirstOrNull()?.let { start(it, null) }
        } else next
    }

    private fun advance(r: Running, dt: Double): Pair<Running?, Boolean> = when (r) {
        is Running.Spring -> {
            val done = r.spring.step(dt)
            value = r.spring.value
            // A spring reports done only after Motion.step has snapped value to the target.
            r to done
        }
        is Running.Timing -> {
            r.elapsed += dt
            // A zero or negative duration ends on the first step and jumps straight to the target.
            if (r.elapsed >= r.duration || r.duration <= 0.0) {
                value = r.target
                null to true
            } else {
                // For example, from 0 toward 1 over 0.2 s at elapsed 0.05 gives ease(0.25), which
                // is 0.125 with quadInOut.
                value = r.from + (r.target - r.from) * r.ease(r.elapsed / r.duration)
                r to false
            }
        }
        is Running.Delay -> {
            r.remaining -= dt
            if (r.remaining <= 0.0) {
                // On the frame the delay runs out, value is not written. The new plan starts from
                // the current value and may reuse or take velocity from previous.
                start(r.next, r.previous) to false
            } else {
                // While waiting, the earlier motion keeps moving value. Once it finishes it is
                // dropped and the queue is not read.
                r.previous = r.previous?.let {
                    val (after, done) = advance(it, dt)
                    if (done) null else after
                }
                r to false
            }
        }
    }

    private sealed class Plan {
        class Spring(val target: Double, val durationMs: Double, val ratio: Double) : Plan()
        class Timing(val target: Double, val duration: Double, val ease: (Double) -> Double) : Plan()
    }

    private sealed class Running {
        class Spring(val spring: Motion) : Running()
        class Timing(
            val target: Double,
            val from: Double,
            var elapsed: Double,
            val duration: Double,
            val ease: (Double) -> Double,
        ) : Running()
        /**
         * Only a Delay nests another Running, which it holds as previous.
         */
        class Delay(var remaining: Double, val next: Plan, var previous: Running?) : Running()
    }

    /**
     * One spring segment. The stiffness is solved once, at the segment's
     * start, so that the remaining energy drops to the settle threshold at
     * 1.5× the requested duration.
     */
    class Motion(start: Double, val target: Double, speed: Double, val durationMs: Double, val ratio: Double) {
        private val stiffness: Double
        private val omega0: Double
        private val omega1: Double
        private val initialEnergy: Double

        var value: Double = start
            private set
        var velocity: Double
            private set

        init {
            // a velocity pointing away from the target is dropped
            velocity = if (target > start && speed < 0 || target < start && speed > 0) 0.0 else speed

            // Spring energy with unit mass: potential k·x²/2 plus kinetic v²/2.
            fun energy(x: Double, v: Double, k: Double) = k * .5 * x * x + .5 * v * v

            // energy left at time t relative to the start, minus the settle threshold
            fun difference(ratio: Double, x: Double, v: Double, t: Double, k: Double): Double {
                // Uses the critically damped form with decay rate sqrt(k)·ratio for every ratio;
                // vy is its time derivative.
                val gx = sqrt(k) * ratio
                val a = x * gx
                val decay = exp(-gx * t)
                val y = (x + (v + a) * t) * decay
                val vy = (x + (v + a) * t) * decay * -gx + (v + a) * decay
                return energy(y, vy, k) / energy(x, v, k) - THRESHOLD
            }

            val boundedDifference = start - target
            // bisect the stiffness matching the requested duration; fall back
            // to a default stiffness if the solve diverges
            var lo = Math.ulp(1.0)
            var hi = 2000.0
            var w = (lo + hi) / 2
            // Records whether the remaining energy rises or falls from the soft bound to the stiff
            // bound, so the bisection below moves the correct end whichever way the curve slopes.
            val tooStiff = difference(ratio, boundedDifference, velocity, durationMs / 1000 * 1.5, hi) >=
                difference(ratio, boundedDifference, velocity, durationMs / 1000 * 1.5, lo)
            var iter = 100
            // Stops once the energy ratio is within 6e-12 of the threshold or after 100 halvings,
            // whichever comes first.
            while (abs(difference(ratio, boundedDifference, velocity, durationMs / 1000 * 1.5, w)) > 6e-12 && iter > 0) {
                iter -= 1
                if ((difference(ratio, boundedDifference, velocity, durationMs / 1000 * 1.5, w) < 0) == tooStiff) {
                    lo = w
                } else {
                    hi = w
                }
                w = (lo + hi) / 2
            }
            stiffness = if (w.isInfinite() || w.isNaN()) 170.0 else w
            omega0 = sqrt(stiffness)
            // The damped frequency is used only below ratio 1; ratios at or above 1 take the
            // critically damped branch in step.
            omega1 = if (ratio < 1) omega0 * sqrt(1 - ratio * ratio) else 0.0
            // Only the starting offset counts here, so a spring that starts at its target has zero
            // energy even with some velocity, and step snaps it there on the first call.
            initialEnergy = energy(boundedDifference, 0.0, stiffness)
        }

        fun step(dt: Double): Boolean {
            if (initialEnergy == 0.0) {
                value = target
                return true
            }
            val x0 = value - target // position relative to the target
            val v0 = velocity
            val cosInner: Double
            val sinInner: Double
            val decay: Double
            if (ratio < 1) {
                // The underdamped solution x(t) = e^(−ratio·ω0·t)·(x0·cos ω1t + (v0 +
                // ratio·ω0·x0)/ω1·sin ω1t), stepped from the current state by dt.
                cosInner = cos(omega1 * dt) * x0 + (v0 + ratio * omega0 * x0) / omega1 * sin(omega1 * dt)
                sinInner = cos(omega1 * dt) * (v0 + ratio * omega0 * x0) - omega1 * x0 * sin(omega1 * dt)
                decay = ratio * omega0
            } else {
                cosInner = x0 + (v0 + omega0 * x0) * dt
                sinInner = v0 + omega0 * x0
                decay = omega0
            }
            value = target + exp(-decay * dt) * cosInner
            // Velocity is the product-rule derivative of the position expression above.
            velocity = exp(-decay * dt) * sinInner +
                cosInner * exp(-decay * dt) * -decay
            // The motion settles once its energy falls to THRESHOLD times the starting energy. At
            // that point value and velocity are snapped, so the last frame may jump slightly.
            if ((stiffness * .5 * (target - value) * (target - value) + .5 * velocity * velocity) / initialEnergy <= THRESHOLD) {
                value = target
                velocity = 0.0
                return true
            }
            return false
        }

        private companion object {
            /**
             * The same ratio sets the bisection target, so the solved stiffness aims for step to
             * report done at about 1.5× durationMs.
             */
            const val THRESHOLD = 6e-9
        }
    }
}
