// Stand-in for Minecraft's texture metadata (host record, not rebuilt): whether a texture is
// blurred and clamped, its mipmap strategy and its alpha cutoff bias.
package net.minecraft.client.resources.metadata.texture

import net.minecraft.client.renderer.texture.MipmapStrategy

data class TextureMetadataSection(val blur: Boolean, val clamp: Boolean, val mipmapStrategy: MipmapStrategy, val alphaCutoffBias: Float)
