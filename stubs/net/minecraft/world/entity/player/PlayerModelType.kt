// Stand-in for Minecraft's player model type (host class, not rebuilt): slim or wide arms.
package net.minecraft.world.entity.player

enum class PlayerModelType { SLIM, WIDE }
