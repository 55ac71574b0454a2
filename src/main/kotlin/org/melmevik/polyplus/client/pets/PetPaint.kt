package org.melmevik.polyplus.client.pets

import net.minecraft.class_2960

/**
 * A painted pet texture, tracked by the frame it was last drawn in.
 */
internal class PetPaint(
    val texture: class_2960,
    /**
     * The time from which this paint counts as expired.
     */
    private val retryAt: Long = Long.MAX_VALUE,
) : PetPaintEntry {
    /** The frame this paint was last drawn in. A current paint must never be evicted. */
    override var drawnFrame = Long.MIN_VALUE

    /** Set once the paint has been released. */
    var released = false

    /** Whether the paint was released or is past its retry time. */
    fun expired(now: Long): Boolean = released || now >= retryAt
}
