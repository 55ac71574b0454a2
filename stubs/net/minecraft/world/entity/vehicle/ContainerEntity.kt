// Stand-in for Minecraft's container-entity marker (host interface, not rebuilt): minecarts and
// boats with chests.
package net.minecraft.world.entity.vehicle

interface ContainerEntity
