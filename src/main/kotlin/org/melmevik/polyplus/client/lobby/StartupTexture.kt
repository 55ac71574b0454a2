package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.renderer.texture.MipmapStrategy
import net.minecraft.client.renderer.texture.ReloadableTexture
import net.minecraft.client.renderer.texture.TextureContents
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.resources.ResourceManager

/** A reloadable texture for a bundled startup image, read from [path] rather than through the resource manager. */
internal class StartupTexture(
    id: Identifier,
    private val path: String,
) : ReloadableTexture(id) {
    override fun loadContents(resourceManager: ResourceManager): TextureContents {
        // The image is read from [path] directly, and the stream is closed once it is decoded.
        val image = openArt(path).use(NativeImage::read)
        // The metadata is fixed here rather than read from a file beside the image.
        return TextureContents(image, TextureMetadataSection(true, true, MipmapStrategy.MEAN, 0f))
    }
}
