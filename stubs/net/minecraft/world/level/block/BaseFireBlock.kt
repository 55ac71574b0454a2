// Stand-in for Minecraft's fire block type (host class, not rebuilt): a block like any other here
// (it hurts nothing in this stand-in world); pets keep away from it.
package net.minecraft.world.level.block

open class BaseFireBlock(properties: Properties = Properties()) : Block(properties)
