package org.melmevik.polyplus.client.cosmetics.moments

/** How long after a victim was last seen their position still counts as recent. */
private const val KILL_POSITION_MS = 5_000L

/**
 * Whether a kill's victim may be treated as hidden - liveness wins when it has an answer, and the stored presence
 * snapshot answers when it does not.
 */
internal fun killVictimHidden(live: Boolean?, cached: Boolean): Boolean =
    live ?: cached

/**
 * Whether a kill can be placed at its victim: never when the victim is [hidden], always when they are [present], and
 * otherwise only if they were seen ([seenAt]) no more than [KILL_POSITION_MS] before [now].
 */
internal fun killPlaceKnown(present: Boolean, hidden: Boolean, seenAt: Long, now: Long): Boolean =
    // Long.MIN_VALUE marks a victim that was never seen.
    !hidden && (present || seenAt != Long.MIN_VALUE && now - seenAt in 0..KILL_POSITION_MS)
