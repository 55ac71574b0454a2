/*
 * Keeps a change counter for the equipped aura, which readers compare against a value they stored
 * earlier. Local starts always bump it, while server observations bump it only on a real
 * difference.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/**
 * Counts changes of the equipped aura, so a reader can tell whether it changed
 * since it last read [generation]. Every method holds the same lock.
 */
class AuraChanges {
    private var generation: Long = 0
    private var target: Int? = null
    /**
     * While false, observed compares against the caller's equipped value instead of the stored
     * target.
     */
    private var known = false

    /** The number of changes counted so far. */
    @Synchronized
    fun generation(): Long = generation

    /** An equip of [target] started by this client; always counts as a change. */
    @Synchronized
    fun started(target: Int?) {
        generation++
        this.target = target
        known = true
    }

    /**
     * An equip of [target] seen from the server. It counts as a change only when it
     * differs from the last known target, or from [equipped] while none is known.
     */
    @Synchronized
    fun observed(target: Int?, equipped: Int?) {
        // With nothing known and equipped 5, observing 5 changes nothing, but observing 7 bumps
        // the count.
        if (target != (if (known) this.target else equipped)) generation++
        this.target = target
        known = true
    }

    /** Forgets the known target; counts as a change. */
    @Synchronized
    fun forget() {
        generation++
        known = false
        target = null
    }
}
