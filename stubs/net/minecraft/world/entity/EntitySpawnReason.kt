// Stand-in for Minecraft's entity spawn reason (host enum, not rebuilt).
package net.minecraft.world.entity

enum class EntitySpawnReason { NATURAL, COMMAND, SPAWN_ITEM_USE, LOAD }
