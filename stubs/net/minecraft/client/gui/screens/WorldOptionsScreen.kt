// Stand-in for Minecraft's world options screen (host class, not rebuilt): the options of the world
// being played (difficulty, game modes, game rules), which PolyPlus routes to its own page.
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class WorldOptionsScreen : Screen(Component.translatable("options.worldOptions"))
