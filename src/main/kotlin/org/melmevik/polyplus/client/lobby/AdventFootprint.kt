package org.melmevik.polyplus.client.lobby

/** What the doors occupy, in model pixels. */
class AdventFootprint(
    /** Half the width of the wall of doors. */
    val half: Double,
    val depth: Double,
    /** The full height of the wall of doors. */
    val height: Double,
)
