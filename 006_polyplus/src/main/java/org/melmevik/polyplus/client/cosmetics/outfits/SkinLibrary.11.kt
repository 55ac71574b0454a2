/*
 * Fetches a skin image by hash from a cache or a download, reshapes it with modernLayout, and
 * builds a full texture and a preview from it. Both are turned into NativeImages off-thread, then
 * registered together on the client thread.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

import javax.imageio.ImageIO

import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * The player's account skins as a list of records, together with their cached skin textures.
 */
internal object SkinLibrary {
    private fun loadTexture(
        hash: String,
        url: String,
    ) {
        // runCatching swallows every exception, so a failed load just leaves no texture
        // registered.
        PolyPlusClient.SCOPE.launch {
            runCatching {
                // Prefer the disk cache; otherwise download and cache the texture once it decodes.
                val image = readCache(hash) ?: run {
                    val bytes = download(url).getOrNull() ?: return@launch
                    decode(bytes)?.also { writeCache(hash, bytes) }
                } ?: return@launch
                val skin = modernLayout(image)

                // NativeImage.read takes encoded bytes, so each BufferedImage goes through an
                // in-memory PNG.
                fun nativeImage(source: BufferedImage): NativeImage = ByteArrayOutputStream().use { out ->
                    ImageIO.write(source, "png", out)
                    NativeImage.read(out.toByteArray())
                }

                val texture = nativeImage(skin)
                val preview = nativeImage(previewImage(skin))
                // Only the texture-manager calls are posted to the client thread.
                Minecraft.getInstance().execute {
                    val textures = Minecraft.getInstance().textureManager
                    textures.register(textureLocation(hash), DynamicTexture(texturePath(hash)::toString, texture))
                    // The preview's location is the texture's location plus a ".preview" suffix.
                    textures.register(
                        textureLocation(hash).withSuffix(".preview"),
                        DynamicTexture({ "$hash.preview" }, preview),
                    )
                }
            }
        }
    }
}
