/*
 * Mirrors the owner's position, pose and latest signal record, which other code sets before
 * calling observe once per sample. observe turns the record's events and swing counter into combat
 * and busy windows, stored as end times on the same clock as now, and into an idle start time.
 * inCombat, busy and idleFor then answer from those timestamps. Events pile up across observe
 * calls until takeEvents drains them, so a reader that polls less often than observe still sees
 * every bit.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.floor
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals

/**
 * What a pet knows about its owner: position, pose, and the latest signal snapshot.
 */
class PetOwner {
    /** Where the owner is. */
    var x = 0.0
    var y = 0.0
    var z = 0.0

    var bodyYaw = 0f

    var headYaw = 0f

    var pitch = 0f

    /** Render-frame counterparts of the fields above. */
    var renderX = 0.0
    var renderY = 0.0
    var renderZ = 0.0
    var renderBodyYaw = 0f
    var renderHeadYaw = 0f
    var renderPitch = 0f

    /** The owner's walk cycle: swing and amount, as a player model animates its legs by. */
    var limbSwing = 0f
    var limbAmount = 0f

    /** The direction the owner lies in; `NaN` while upright. */
    var sleepYaw = Float.NaN

    var sleepShiftX = 0f
    var sleepShiftY = 0f
    var sleepShiftZ = 0f

    var leanPitch = 0f
    var leanYaw = 0f

    var swimShift = false

    /** Eyes above the feet; 1.62 by default. */
    var eyeHeight = 1.62

    var leftHanded = false

    var signals: PlayerSignalRecord = PlayerSignals.NEUTRAL

    /** When the owner was last seen idle; `NaN` until first observed. */
    var idleSince: Double = Double.NaN

    /** Stand-down windows on the live clock. */
    var combatUntil: Double = Double.NEGATIVE_INFINITY

    var busyUntil: Double = Double.NEGATIVE_INFINITY

    /** The last observed time, in whole 50ms ticks. */
    var sampleTick = 0L

    /** The record and swing count last seen, to detect new swings. */
    private var swingSource: PlayerSignalRecord? = null
    private var swings = 0
    /** Events accumulated since the last [takeEvents]. */
    var events = 0

    fun flag(signal: Int): Boolean = signals.flag(signal)

    /** Clears every lying, leaning and swimming pose offset. */
    fun upright() {
        sleepYaw = Float.NaN
        sleepShiftX = 0f
        sleepShiftY = 0f
        sleepShiftZ = 0f
        leanPitch = 0f
        leanYaw = 0f
        swimShift = false
    }

    /**
     * A window end of NEGATIVE_INFINITY means no time is before it, so the window is closed. flag
     * 15 reports combat regardless of the window.
     */
    fun inCombat(now: Double): Boolean = now < combatUntil || flag(15)

    fun busy(now: Double): Boolean = now < busyUntil || inCombat(now)

    /**
     * Folds the current signal snapshot into the owner state: accumulates events, stamps the
     * combat and busy windows, and tracks idleness.
     */
    fun observe(now: Double) {
        // The epsilon keeps exact tick boundaries intact. 0.15 / 0.05 evaluates to
        // 2.9999999999999996, which would floor to 2, but with 1.0E-6 added it floors to 3.
        sampleTick = floor(now / 0.05 + SAMPLE_EPSILON).toLong()
        // accumulate each snapshot's events; takeEvents() drains them
        val raised = signals.events(2)
        events = events or raised
        // a changed swing count on the same record means a new swing
        val swung = signals.swings
        // Compares by identity. A new record object only rebases the stored count without stamping
        // busy, so a swing is counted only when the same record's counter changes between
        // observations. For example, a swing seen at now 2.0 keeps busy(5.9) true.
        if (signals === swingSource && swung != swings) busyUntil = now + BUSY_SECONDS
        swingSource = signals
        swings = swung
        if (raised and COMBAT_ENTER != 0) combatUntil = now + COMBAT_SECONDS
        // Checked after the enter bits, so if one snapshot raises both, the exit wins and both
        // windows end.
        if (raised and COMBAT_EXIT != 0) {
            combatUntil = Double.NEGATIVE_INFINITY
            busyUntil = Double.NEGATIVE_INFINITY
        }
        // idleSince restarts on every observation where flag 16 holds, so idleFor counts from the
        // last such observation, or from the first observe ever. For example, a first observe at
        // 5.0 with the flag never set gives idleFor(8.0) = 3.0.
        if (flag(16) || idleSince.isNaN()) idleSince = now
    }

    /** Returns the events accumulated since the last call and clears them. */
    fun takeEvents(): Int {
        val taken = events
        events = 0
        return taken
    }

    /** How long the owner has been idle; 0 before the first observation. */
    fun idleFor(now: Double): Double = if (idleSince.isNaN()) 0.0 else now - idleSince

    private companion object {
        /** How long the combat window lasts after an entering event. */
        const val COMBAT_SECONDS = 10.0

        /** How long the busy window lasts after a swing. */
        const val BUSY_SECONDS = 4.0

        /** Keeps whole-tick conversion safe from float rounding. */
        const val SAMPLE_EPSILON = 1.0E-6

        /** Event bits that start the combat window. */
        const val COMBAT_ENTER = 3

        /** Event bits that end the combat and busy windows. */
        const val COMBAT_EXIT = 60
    }
}
