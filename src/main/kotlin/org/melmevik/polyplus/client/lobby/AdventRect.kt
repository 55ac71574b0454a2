package org.melmevik.polyplus.client.lobby

/**
 * An axis-aligned rectangle measured from a bone's largest cube: its X and Y
 * span, and its front (minimum) Z.
 */
class AdventRect(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
    val front: Float,
)
