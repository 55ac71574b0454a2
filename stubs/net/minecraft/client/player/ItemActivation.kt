// Stand-in for Minecraft's item activation animation state (host class, not rebuilt): the item shown
// popping up (a totem) and the ticks it has left.
package net.minecraft.client.player

class ItemActivation {
    var ticksLeft = 0
}
