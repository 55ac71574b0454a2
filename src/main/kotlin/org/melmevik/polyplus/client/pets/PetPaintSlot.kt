/*
 * Remembers the inputs a paint was made from, so a holder reuses it only while every input is
 * unchanged and the paint has not expired; hold records them and drop empties the slot for one
 * asset.
 */
package org.melmevik.polyplus.client.pets

/**
 * Which paint a holder draws, and what it was painted from.
 *
 * Assets and colour maps are matched by identity, not by equality.
 */
internal class PetPaintSlot<A> {
    var asset: A? = null
        private set
    var generation = -1
        private set
    var colorway = Int.MIN_VALUE
        private set
    var colors: Map<String, Int>? = null
        private set
    var paint: PetPaint? = null
        private set

    fun matches(asset: A, generation: Int, colorway: Int, colors: Map<String, Int>?, now: Long): Boolean {
        val held = paint ?: return false
        // An empty slot or an expired paint fails whatever the other inputs are.
        return !held.expired(now) && this.asset === asset
                && this.generation == generation
                && this.colorway == colorway
                && this.colors === colors
    }

    /**
     * A null paint may be held, and matches then always fails.
     */
    fun hold(asset: A, generation: Int, colorway: Int, colors: Map<String, Int>?, paint: PetPaint?) {
        this.asset = asset
        this.generation = generation
        this.colorway = colorway
        this.colors = colors
        this.paint = paint
    }

    /**
     * Clears the slot if it holds [asset]; returns whether it did.
     */
    fun drop(asset: A): Boolean {
        // A different asset instance leaves the slot untouched.
        if (this.asset !== asset) return false
        this.asset = null
        this.generation = -1
        this.colorway = Int.MIN_VALUE
        this.colors = null
        this.paint = null
        return true
    }
}
