// Stand-in for Minecraft's world preset editor (host interface, not rebuilt): the screen that
// customizes a preset (flat layers, single biome).
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.client.gui.screens.Screen

fun interface PresetEditor {
    fun createEditScreen(parent: CreateWorldScreen, context: WorldCreationContext): Screen
}
