package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_82690114 as AABB

/** Player collision half-width and body height (metres). */
private const val HALF_WIDTH = 0.3
private const val BODY_HEIGHT = 1.8

/** Rise a player walks up without jumping. */
private const val PLAYER_STEP = 0.6

/** The tallest ledge a jump can climb. */
private const val MAX_RISE = 1.2

private const val HEADROOM = 0.15

/** Keeps the box just off the face it is measured from. */
private const val SNAP = 1e-3

/**
 * The highest collision top inside the player's body box just above [feet],
 * or null when nothing is in the way.
 */
internal fun Level.obstacle(x: Double, z: Double, feet: Double, height: Double = BODY_HEIGHT): Double? {
    // The bottom starts SNAP above the feet so a floor whose top is exactly at the feet is not
    // counted as an obstacle.
    val box = AABB(x - HALF_WIDTH, feet + SNAP, z - HALF_WIDTH, x + HALF_WIDTH, feet + height, z + HALF_WIDTH)
    return highest(box)
}

/**
 * The highest supporting top at or below [feet] within [depth] drop, or null
 * when there is nothing to stand on.
 */
internal fun Level.ground(x: Double, z: Double, feet: Double, depth: Double): Double? {
    // The top reaches SNAP above the feet so a floor exactly at the feet still counts; the result
    // can be up to feet + SNAP.
    val box = AABB(x - HALF_WIDTH, feet - depth, z - HALF_WIDTH, x + HALF_WIDTH, feet + SNAP, z + HALF_WIDTH)
    return highest(box)
}

/** The highest block top inside [box], or null when nothing collides there. */
private fun Level.highest(box: AABB): Double? = m_85066240(box).maxOfOrNull { it.f_98553650 }
