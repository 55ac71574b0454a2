// Stand-in for Minecraft's loaded texture contents (host record, not rebuilt): the image and its
// metadata, if any.
package net.minecraft.client.renderer.texture

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection

class TextureContents(val image: NativeImage, val metadata: TextureMetadataSection?) : AutoCloseable {
    override fun close() = image.close()
}
