package org.melmevik.polyplus.client.pets

/**
 * Rules for pairing pets of type [T].
 */
internal interface PetPairRules<T> {
    /** The x coordinate of [pet]. */
    fun x(pet: T): Double

    /** The squared distance between [p] and [q]. */
    fun gapSq(p: T, q: T): Double

    /** Whether [p] and [q] may touch. */
    fun compatible(p: T, q: T): Boolean

    /** Whether the pair is still cooling down from a previous contact. */
    fun cooling(p: T, q: T): Boolean

    /** Whether a pairing of [p] and [q] may start. */
    fun startable(p: T, q: T): Boolean

    /** Whether [q] ranks before [best]. */
    fun before(q: T, best: T): Boolean

    /** Whether [p] is refusing [q] just now. */
    fun refused(p: T, q: T): Boolean = false

    /** Called when [p] refuses [q]; does nothing by default. */
    fun refuse(p: T, q: T) {}
}
