// Stand-in for Minecraft's survival inventory screen (host class, not rebuilt): the player's
// inventory, with nothing in it to draw.
package net.minecraft.client.gui.screens.inventory

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

class InventoryScreen(val player: Player) : AbstractContainerScreen<Any?>(Component.translatable("container.crafting"))
