// Stand-in for Minecraft's level render-target bundle (host class, not rebuilt): the ids of the targets
// a post chain may draw into.
package net.minecraft.client.renderer

import net.minecraft.resources.Identifier

object LevelTargetBundle {
    @JvmField val MAIN_TARGET_ID = Identifier("minecraft", "main")

    @JvmField val MAIN_TARGETS: Set<Identifier> = setOf(MAIN_TARGET_ID)

    /** Intermediary name of [MAIN_TARGETS]. */
    @JvmField val field_53902: Set<Identifier> = MAIN_TARGETS
}
