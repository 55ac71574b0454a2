// Stand-in for the game's chunk section layers (host enum, not rebuilt).
package net.minecraft.client.renderer.chunk

enum class ChunkSectionLayer { SOLID, CUTOUT, TRANSLUCENT }
