/*
 * Finds the highest collision top inside a 0.6-wide column around a point, either above the feet
 * (obstacle) or below them down to a depth (ground).
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_238
import net.minecraft.class_638

private const val HALF_WIDTH = 0.3
private const val BODY_HEIGHT = 1.8
private const val PLAYER_STEP = 0.6
private const val MAX_RISE = 1.2
private const val HEADROOM = 0.15
/**
 * Margin that keeps a surface level with the feet out of obstacle but inside ground.
 */
private const val SNAP = 0.001

internal fun class_638.obstacle(x: Double, z: Double, feet: Double, height: Double = BODY_HEIGHT): Double? =
    highest(class_238(x - HALF_WIDTH, feet + SNAP, z - HALF_WIDTH, x + HALF_WIDTH, feet + height, z + HALF_WIDTH))

/**
 * With feet 64 and depth 1, the scanned box spans y 63 to 64.001.
 */
internal fun class_638.ground(x: Double, z: Double, feet: Double, depth: Double): Double? =
    highest(class_238(x - HALF_WIDTH, feet - depth, z - HALF_WIDTH, x + HALF_WIDTH, feet + SNAP, z + HALF_WIDTH))

// Top of the highest block collision box overlapping the given box, or null if none.
private fun class_638.highest(box: class_238): Double? = method_20812(null, box)
    .flatMap { it.method_1090() }
    .filter { it.method_994(box) }
    .maxOfOrNull { it.field_1325 }
