// Stand-in for Minecraft's read-only paletted container (host interface, not rebuilt).
package net.minecraft.world.level.chunk

interface PalettedContainerRO<T>
