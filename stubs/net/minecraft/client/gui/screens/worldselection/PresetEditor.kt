// Stand-in for Minecraft's world preset editor (host interface, not rebuilt): the screen that
// customizes a preset. The stand-in has the superflat one (the flat layers and biome); the
// single-biome one is not stood in.
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.client.gui.screens.CreateFlatWorldScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.Identifier
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings

fun interface PresetEditor {
    fun createEditScreen(parent: CreateWorldScreen, context: WorldCreationContext): Screen

    companion object {
        /** Edits the world's superflat settings (the default ones while it has none); done sets them on the world. */
        @JvmField
        val FLAT = PresetEditor { parent, context ->
            CreateFlatWorldScreen(parent, { parent.uiState.settings = parent.uiState.settings.withFlatSettings(it) }, context.flatSettings() ?: FlatLevelGeneratorSettings.getDefault())
        }

        /** The editor of each world preset that has one, by the preset's id. */
        @JvmField
        val EDITORS: Map<Identifier, PresetEditor> = mapOf(Identifier.fromNamespaceAndPath("minecraft", "flat") to FLAT)
    }
}
