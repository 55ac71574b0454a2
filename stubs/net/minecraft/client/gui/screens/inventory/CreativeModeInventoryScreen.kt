// Stand-in for Minecraft's creative inventory screen (host class, not rebuilt): the creative item
// tabs, with nothing in them to draw.
package net.minecraft.client.gui.screens.inventory

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

class CreativeModeInventoryScreen(val player: Player) : AbstractContainerScreen<Any?>(Component.empty())
