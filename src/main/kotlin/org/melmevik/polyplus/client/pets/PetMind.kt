/*
 * Holds the whole decision state of one pet as plain mutable fields that other code reads and
 * writes each step, with NaN, Int.MIN_VALUE and false as "not set" markers. The random helpers
 * derive every value only from the seed, a salt and a time, so two pets with the same seed make
 * the same choices. forget, clearWay and clearRecall put groups of fields back to their unset
 * markers. forget calls the other two, so a single call to it is a full reset.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.floor

/**
 * One pet's mutable state: goals, targets, timers and what it has seen.
 *
 * One [seed] drives every per-pet random decision through [random] and [roll].
 */
class PetMind(
    /** Fixed per pet; the source of all of its randomness. */
    val seed: Long,
) {
    var goal: PetGoal = PetGoal.Rest
    /** When [goal] last changed. */
    var goalSince: Double = 0.0

    /** Per-pet stagger (0–3) for [nextThink], read once from the seed. */
    private val thinkOffset: Int = (seed and 3L).toInt()
    /** Per-pet stagger (0–7) for [nextScan], read once from the seed. */
    private val scanOffset: Int = (seed ushr 8 and 7L).toInt()

    /**
     * Starts at the seed's stagger, which also sets nextScan. For example, seed 0x305 gives
     * nextThink 1 and nextScan 3, so pets whose seeds differ in those bits start on different
     * ticks.
     */
    var nextThink: Int = thinkOffset
    var leisureUntil: Double = 0.0
    var lookReadyAt: Double = 0.0
    var wanderReadyAt: Double = 0.0

    // Where this pet is walking to
    var hasTarget = false
    var targetX = 0.0;  var targetY = 0.0;  var targetZ = 0.0
    var perch = false
    /** `Double.NaN` means no pause is due. */
    var pauseUntil: Double = Double.NaN
    var action = 0

    var sleeping = false
    var ownerSit = false

    var calmSince: Double = Double.NaN
    var gazeUntil: Double = 0.0

    var flinchUntil: Double = 0.0

    var closerUntil: Double = 0.0
    var wasHurt = false

    var sneakingSince: Double = Double.NaN

    var glideWaiting = false

    var ownerJumped = false
    /** The owner's position at the previous sample; `NaN` until sampled. */
    var ownerPrevX: Double = Double.NaN
    /**
     * Only ownerPrevX carries the NaN "unsampled" marker. forget resets just that one field and
     * leaves Y, Z, the tick and ownerSpeed as they were.
     */
    var ownerPrevY = 0.0
    var ownerPrevZ = 0.0
    var ownerPrevTick = 0L
    var ownerSpeed = 0.0
    /** When the owner stopped moving; `NaN` while they move. */
    var ownerStoppedAt: Double = Double.NaN
    var closing = false
    var glanceYaw: Float = Float.NaN
    var glanceUntil = 0.0
    var glanceNext: Double = 0.0
    var nextScan: Int = scanOffset
    /** Sight slots; the first [sightCount] of them are valid. */
    val sights: Array<PetSight> = Array(MAX_SIGHTS) { PetSight() }
    /** Number of valid entries in [sights]. */
    var sightCount = 0
    val focus: PetSight = PetSight()
    val path: PetPath = PetPath()
    val stall: PetStall = PetStall()
    var focusUntil: Double = 0.0
    var snapNow = false
    var alarmed = false
    var threat = false
    var snapRetryAt: Double = 0.0
    var nextPathAt: Double = 0.0
    var pathCheap = false
    var detour = false
    var lineClear = false
    var lineCheckAt = 0.0

    var wayInside = false
    var wayEnteredAt: Double = Double.NaN
    var waySide = 0.0
    var wayYaw: Float = Float.NaN
    var clearAt: Int = Int.MIN_VALUE
    var clearOffset = Double.NaN
    var escapeOffset: Double = Double.NaN

    // Recall timers; `NaN` while disarmed
    var embeddedSince: Double = Double.NaN
    var farSince: Double = Double.NaN
    var belowSince: Double = Double.NaN
    var stuckSince: Double = Double.NaN
    var stuckBest = 0.0

    /** Per-pet value in `[1.85, 2.35)`, drawn from the seed. */
    val flyUp: Double = 1.85 + unit(seed, 6L) * 0.5

    /* Per-pet randomness: [random] stays the same within each 20-step bucket of time, [roll] changes every step. */
    fun random(salt: Long, time: Long): Double = unit(seed xor (SALT_MIX * salt), floor(time / 20.0).toLong())
    fun roll(salt: Long, time: Long): Double = unit(seed xor (SALT_MIX * salt), time)

    /** Drops everything the pet was doing and returns it to a fresh, undecided state; [seed] is kept. */
    fun forget() {
        // Fields not assigned here keep their current values, among them goalSince, the target
        // coordinates, flinchUntil, closerUntil, wasHurt, sneakingSince, glanceUntil and
        // stuckBest.
        goal = PetGoal.Rest
        nextThink = thinkOffset
        nextScan = scanOffset
        leisureUntil = 0.0
        lookReadyAt = 0.0
        wanderReadyAt = 0.0
        focusUntil = 0.0
        nextPathAt = 0.0
        lineClear = false
        lineCheckAt = 0.0
        snapRetryAt = 0.0
        hasTarget = false;  perch = false;  pauseUntil = Double.NaN;  action = 0
        sleeping = false;  ownerSit = false;  calmSince = Double.NaN;  gazeUntil = 0.0
        glideWaiting = false;  ownerJumped = false;  closing = false
        glanceYaw = Float.NaN;  glanceNext = 0.0
        sightCount = 0;  alarmed = false;  threat = false;  focus.clear()
        // Every slot is cleared, not just hidden by the zero count. The array itself is kept, so
        // no new PetSight objects are made.
        for (s in sights) s.clear()
        path.clear();  stall.reset();  detour = false
        ownerPrevX = Double.NaN;  ownerStoppedAt = Double.NaN
        clearWay()
        clearRecall()
    }

    /** Forgets the way-around state. */
    fun clearWay() {
        wayInside = false
        wayEnteredAt = Double.NaN
        wayYaw = Float.NaN
        // Int.MIN_VALUE is the unset marker for clearAt. waySide, clearOffset and escapeOffset are
        // not touched here.
        clearAt = Int.MIN_VALUE
    }

    /** Disarms all four recall timers. */
    fun clearRecall() {
        embeddedSince = Double.NaN
        farSince = Double.NaN
        belowSince = Double.NaN
        stuckSince = Double.NaN
    }

    companion object {
        /** Size of [sights]. */
        const val MAX_SIGHTS = 8

        /** Ticks per decision window. */
        private const val DECISION_TICKS = 20

        /** Multiplier that spreads a salt before it is mixed into the seed. */
        private const val SALT_MIX = -7046029254386353131L

        /** The SplitMix64 finalizer — a bijection on 64 bits. */
        fun mix(value: Long): Long {
            // Each step xor-shifts and multiplies. Both operations are invertible on 64-bit values
            // with wrapping overflow, which is what keeps the whole function one-to-one.
            var z = value + SALT_MIX
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }

        /** A value in `[0, 1)` that is a pure function of its inputs. */
        fun unit(seed: Long, salt: Long): Double = (mix(seed xor mix(salt)) ushr 11) / 9_007_199_254_740_992.0
    }
}
