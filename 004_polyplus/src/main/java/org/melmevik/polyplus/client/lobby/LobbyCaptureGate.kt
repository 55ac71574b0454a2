/*
 * Decides each tick whether conditions are calm, and separately paces repeated steps. tick must
 * run once per player tick: it pushes the feet position into a 20-slot ring, advances a capped
 * combat counter, samples the frame rate against a slowly moving baseline, then sets calm from all
 * three. reset restarts the speed window and combat counter but keeps the fps baseline, and spread
 * is an independent 25 ms limiter.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_57778754
import org.melmevik.oneconfig.api.platform.v1.Platform
import kotlin.math.hypot

object LobbyCaptureGate {
    private const val CATCH_UP_NANOS = 25_000_000L
    private const val COMBAT_TICKS = 200
    private const val SPEED_WINDOW = 20
    private const val FAST_BLOCKS = 10.0
    private const val MIN_FPS = 20
    private const val FPS_DROP = 0.6
    private const val FPS_EASE = 0.01

    // Ring buffer of recent feet positions, used to measure horizontal speed
    private val trailX = IntArray(SPEED_WINDOW)
    private val trailZ = IntArray(SPEED_WINDOW)
    private var trailed = 0
    private var head = 0
    private var sinceHurt = COMBAT_TICKS
    private var fps = 0
    private var baseline = 0.0
    private var lastStep = 0L

    // True while the frame rate is healthy, no recent combat and the player isn't moving fast
    var calm = true
        private set

    fun tick(player: C_57778754) {
        val feet = LobbyCompat.feet(player)
        // head is last tick's slot, so the next slot holds the position from 20 ticks ago; moved
        // is the horizontal distance since then, and stays 0 until the ring has filled once.
        val oldest = (head + 1) % SPEED_WINDOW
        val moved = if (trailed >= SPEED_WINDOW)
            hypot((feet.m_32364273() - trailX[oldest]).toDouble(), (feet.m_23514936() - trailZ[oldest]).toDouble())
        else 0.0
        head = oldest
        trailX[head] = feet.m_32364273()
        trailZ[head] = feet.m_23514936()
        if (trailed < SPEED_WINDOW) trailed++
        sinceHurt = (sinceHurt + 1).coerceAtMost(COMBAT_TICKS)
        fps = try {
            Platform.compatibility().fps()
        } catch (e: Throwable) {
            0
        }
        // An fps of 0 means unknown and never strains; with baseline 100 and fps 55 the tick is
        // strained since 55 < 60, judged before the baseline moves 1% toward 55.
        val strained = fps in 1 until MIN_FPS || (baseline > 0.0 && fps > 0 && fps < baseline * FPS_DROP)
        if (fps > 0) baseline = if (baseline <= 0.0) fps.toDouble() else baseline + (fps - baseline) * FPS_EASE
        calm = !strained && sinceHurt >= COMBAT_TICKS && moved <= FAST_BLOCKS
    }

    fun reset() {
        trailed = 0
        sinceHurt = COMBAT_TICKS
        calm = true
    }

    // Rate limiter: allows at most one step per CATCH_UP_NANOS
    fun spread(): Boolean {
        val now = System.nanoTime()
        // Only a successful call records the time, so refused calls never push the window further
        // out.
        if (now - lastStep < CATCH_UP_NANOS) return false
        lastStep = now
        return true
    }
}
