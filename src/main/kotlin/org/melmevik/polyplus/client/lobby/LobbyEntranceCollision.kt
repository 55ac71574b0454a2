/*
 * Finds the top of the highest block collision box inside a player-width column at a given x, z,
 * either above the feet (what blocks the body) or below them (what the feet can stand on). Both
 * queries build a box 0.6 wide centred on x, z and pass it to highest, which returns the greatest
 * top Y or null; the extension forms only delegate.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.phys.AABB

private const val HALF_WIDTH = 0.30

private const val BODY_HEIGHT = 1.8

private const val PLAYER_STEP = 0.6

private const val MAX_RISE = 1.2

private const val HEADROOM = 0.15

/**
 * A block whose top sits exactly at feet falls inside the ground box but not inside the obstacle
 * box.
 */
private const val SNAP = 0.001

/**
 * Example: feet 64.0 with a slab topping at 64.5 inside the column gives 64.5; open air gives
 * null.
 */
fun obstacle(
    level: ClientLevel,
    x: Double,
    z: Double,
    feet: Double,
    height: Double = BODY_HEIGHT,
): Double? =
    highest(
        level,
        AABB(x - HALF_WIDTH, feet + SNAP, z - HALF_WIDTH, x + HALF_WIDTH, feet + height, z + HALF_WIDTH),
    )

/**
 * Searches from depth below the feet up to just above them, so null means nothing to stand on
 * within depth.
 */
fun ground(
    level: ClientLevel,
    x: Double,
    z: Double,
    feet: Double,
    depth: Double,
): Double? =
    highest(
        level,
        AABB(x - HALF_WIDTH, feet - depth, z - HALF_WIDTH, x + HALF_WIDTH, feet + SNAP, z + HALF_WIDTH),
    )

/** [obstacle] and [ground] in the extension form the scene's entrance (006) calls. */
@JvmName("obstacleAt")
fun ClientLevel.obstacle(x: Double, z: Double, feet: Double, height: Double = BODY_HEIGHT): Double? = obstacle(this, x, z, feet, height)

@JvmName("groundAt")
fun ClientLevel.ground(x: Double, z: Double, feet: Double, depth: Double): Double? = ground(this, x, z, feet, depth)

// Top of the tallest block collision box that overlaps the given box, or null if none does.
private fun highest(level: ClientLevel, box: AABB): Double? =
    level.getBlockCollisions(null, box)
        .flatMap { it.toAabbs() }
        .filter { it.intersects(box) }
        .maxOfOrNull { it.maxY }
