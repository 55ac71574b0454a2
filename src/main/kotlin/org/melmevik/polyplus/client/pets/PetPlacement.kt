/*
 * Stages a per-frame placement weight from either a role weight or a fade of the committed weight,
 * and commit installs the staged values. Weighing several times before a commit always starts from
 * the same committed state.
 */
package org.melmevik.polyplus.client.pets

/**
 * Two-phase weight accounting: [weigh] stages the next base weight and fade clock, and only
 * [commit] installs them.
 */
class PetPlacement {
    /** The committed weight. */
    var base = 0f
        private set

    /** The committed fade start clock, or [Double.NaN] while not fading. */
    var stop = Double.NaN
        private set

    /** The staged state, installed only by [commit]. */
    private var nextBase = 0f
    private var nextStop = Double.NaN

    /** Weighs one frame; nothing committed moves until [commit]. */
    fun weigh(role: PetSharedRole?, age: Float, clock: Double): Float {
        if (role != null) {
            val w = PetPose.roleWeight(role, age)
            nextBase = w
            nextStop = Double.NaN
            return w
        }
        nextBase = base
        nextStop = stop
        // A zero, negative or NaN base means nothing is left to fade.
        if (!(base > 0f)) return 0f
        if (stop.isNaN()) nextStop = clock // start the clock exactly once
        val w = PetPose.fadeWeight(base, nextStop, clock)
        // A faded-out weight stages base 0, so after commit later weighs return 0 straight away.
        if (!(w > 0f)) nextBase = 0f
        return w
    }

    /**
     * commit must follow weigh; otherwise the fade clock never starts.
     */
    fun commit() {
        base = nextBase
        stop = nextStop
    }

    fun reset() {
        base = 0f
        stop = Double.NaN
        nextBase = 0f
        nextStop = Double.NaN
    }
}
