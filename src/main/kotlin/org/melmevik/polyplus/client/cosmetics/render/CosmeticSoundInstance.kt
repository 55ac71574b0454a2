/*
 * The constructor copies volume, pitch and position into the inherited fields. Each call to
 * method_4783 builds a fresh class_1111 for the same id, with ATTENUATION_BLOCKS as its last
 * argument. It stores that entry in field_5444 and returns it wrapped in a new class_1146, so
 * nothing is cached between calls.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_1102
import net.minecraft.class_1111
import net.minecraft.class_1113
import net.minecraft.class_1144
import net.minecraft.class_1146
import net.minecraft.class_2960
import net.minecraft.class_3419
import net.minecraft.class_5862

/**
 * A positioned cosmetic sound that builds its own sound entry instead of
 * looking it up in the sound manager.
 */
internal class CosmeticSoundInstance(
    private val id: class_2960,
    volume: Float,
    pitch: Float,
    x: Double,
    y: Double,
    z: Double,
) : class_1102(id, class_3419.field_15248, class_1113.method_43221()) {

    init {
        field_5442 = volume
        field_5441 = pitch
        field_5439 = x
        field_5450 = y
        field_5449 = z
    }

    private fun resolved(): class_1146 {
        val sound = class_1111(
            id,
            class_5862.method_33908(1f),
            class_5862.method_33908(1f),
            1, class_1111.class_1112.field_5474, false, false, ATTENUATION_BLOCKS,
        )
        // Stored before returning, so the instance's own sound field matches the entry it hands
        // back.
        field_5444 = sound
        return class_1146(id, null).apply { method_4885(sound) }
    }

    override fun method_4783(manager: class_1144): class_1146 = resolved()

    private companion object {
        const val ATTENUATION_BLOCKS = 16
    }
}
