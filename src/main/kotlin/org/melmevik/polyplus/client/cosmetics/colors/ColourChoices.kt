/*
 * Counts colour choices: made bumps the count atomically, seen reads it, and since compares it
 * with an earlier reading.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import java.util.concurrent.atomic.AtomicLong

/** Counts colour choices, so a caller can tell whether any has been made since an earlier reading. */
class ColourChoices {
    private val made = AtomicLong()

    fun made() { made.incrementAndGet() }

    fun seen(): Long = made.get()

    fun since(seen: Long): Boolean = made.get() != seen
}
