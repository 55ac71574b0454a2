// Stand-in for Minecraft's superflat preset tags (host class, not rebuilt): the presets the
// customise screen lists.
package net.minecraft.tags

import net.minecraft.resources.Identifier

object FlatLevelGeneratorPresetTags {
    @JvmField val VISIBLE: TagKey<Any> = TagKey(Identifier.fromNamespaceAndPath("minecraft", "visible"))

    /** Intermediary name of [VISIBLE]. */
    val field_37402: TagKey<Any> get() = VISIBLE
}
