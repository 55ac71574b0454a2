// Stand-in for Minecraft's sound definition (host class, not rebuilt): a sound file (or event) with its
// volume, pitch, weight and how far it carries.
package net.minecraft.client.resources.sounds

import net.minecraft.resources.Identifier
import net.minecraft.util.valueproviders.SampledFloat

class Sound(
    val location: Identifier,
    val volume: SampledFloat,
    val pitch: SampledFloat,
    val weight: Int,
    val type: Type,
    val shouldStream: Boolean,
    val shouldPreload: Boolean,
    val attenuationDistance: Int,
) {
    /** The sound file's place in the resources: sounds/<path>.ogg in its namespace. */
    fun getPath(): Identifier = Identifier(location.namespace, "sounds/${location.path}.ogg")

    enum class Type {
        FILE,
        SOUND_EVENT;

        companion object {
            /** Intermediary names of [FILE] and [SOUND_EVENT]. */
            val field_5474: Type get() = FILE
            val field_5473: Type get() = SOUND_EVENT
        }
    }

    companion object {
        /** Intermediary name of [Type], reached as `class_1111.class_1112`. */
        val class_1112: Type.Companion get() = Type
    }
}
