// Stand-in for Minecraft's mover type (host class, not rebuilt): what moves an entity.
package net.minecraft.world.entity

enum class MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
