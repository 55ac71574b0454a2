// Stand-in for Minecraft's powder snow block type (host class, not rebuilt): a block like any other here
// (it hurts nothing in this stand-in world); pets keep away from it.
package net.minecraft.world.level.block

open class PowderSnowBlock(properties: Properties = Properties()) : Block(properties)
