/*
 * Builds a sound instance at a position from a cosmetic sound reference, honouring the
 * cosmeticSounds setting, and passes it to method_1483().method_4873; a separate helper spawns a
 * particle in the loaded world.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_1109
import net.minecraft.class_1113
import net.minecraft.class_2400
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3414
import net.minecraft.class_3419
import net.minecraft.class_7923
import org.melmevik.polyplus.client.CosmeticSounds
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig

/** Plays cosmetic sounds and spawns cosmetic particles in the client world. */
internal object CosmeticSoundPlayer {
    /**
     * One play. Volume and pitch are modifiers on the sound; 1 leaves it as defined.
     * [local] is whether the event belonged to the local player, which is what [PolyPlusCosmeticsConfig.cosmeticSounds]
     * decides by.
     */
    fun play(ref: CosmeticSoundRef, x: Double, y: Double, z: Double, volume: Float, pitch: Float, local: Boolean) {
        // OFF plays nothing and OWN plays only events of the local player.
        when (PolyPlusCosmeticsConfig.cosmeticSounds) {
            CosmeticSounds.OFF -> return
            CosmeticSounds.OWN -> if (!local) return
            CosmeticSounds.EVERYONE -> {}
        }
        val instance = when {
            // A vanilla id wins when both vanilla and file are set; an id that fails to parse
            // plays nothing.
            ref.vanilla != null -> {
                val id = class_2960.method_12829(ref.vanilla) ?: return
                class_1109(class_3414.method_47908(id), class_3419.field_15248, volume, pitch, class_1113.method_43221(), x, y, z)
            }
            ref.file != null -> {
                // A sound over the limits has no buffer, so it isn't played.
                if (ref.key != null && !CosmeticSoundLibrary.playable(ref.key)) return
                CosmeticSoundInstance(ref.file, volume, pitch, x, y, z)
            }
            else -> return
        }
        class_310.method_1551().method_1483().method_4873(instance)
    }

    /**
     * Spawns the particle type named [id] at the given position, when a world is loaded and
     * the id names a simple particle type.
     */
    fun particle(id: String, x: Double, y: Double, z: Double) {
        // With no world loaded, field_1687 is null and nothing spawns.
        val level = class_310.method_1551().field_1687 ?: return
        // Unknown ids and particle types that are not class_2400 are ignored.
        val options = class_7923.field_41180.method_17966(class_2960.method_12829(id) ?: return).orElse(null) as? class_2400 ?: return
        // Spawned with zero velocity on every axis.
        level.method_8406(options, x, y, z, 0.0, 0.0, 0.0)
    }
}
