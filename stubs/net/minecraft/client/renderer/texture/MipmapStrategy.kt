// Stand-in for Minecraft's mipmap strategy (host enum, not rebuilt): how smaller levels of a texture are made.
package net.minecraft.client.renderer.texture

enum class MipmapStrategy { AUTO, MEAN, CUTOUT, STRICT_CUTOUT, DARK_CUTOUT }
