package org.melmevik.polyplus.client.cosmetics.outfits

import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import javax.imageio.ImageIO

import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.MojangSkinException
import org.melmevik.polyplus.client.cosmetics.MojangSkinService

/**
 * The player's account skins as a list of records, together with their cached skin textures.
 */
internal object SkinLibrary {
    /**
     * Each entry gives the destination corners (x1, y1, x2, y2), then the source corners, in
     * Graphics.drawImage order.
     */
    private val LEGACY_LIMB_COPIES: List<IntArray> = listOf(
        // Right leg, from the old right-leg region.
        intArrayOf(0, 16, 4, 20, 4, 20, 8, 32),
        intArrayOf(4, 16, 8, 20, 8, 20, 12, 32),
        intArrayOf(8, 16, 12, 20, 8, 20, 12, 32),
        intArrayOf(12, 16, 16, 20, 12, 20, 16, 32),
        // Right arm, from the old right-arm region.
        intArrayOf(40, 16, 44, 20, 44, 20, 48, 32),
        intArrayOf(44, 16, 48, 20, 48, 20, 52, 32),
        intArrayOf(48, 16, 52, 20, 48, 20, 52, 32),
        intArrayOf(52, 16, 56, 20, 52, 20, 56, 32),
    )
    private val HASH_PATTERN = Regex("^[0-9a-f]{32,64}$")

    /** Where downloaded skin textures are cached, one `<hash>.png` per texture. */
    internal val cacheDir = File(Minecraft.getInstance().gameDirectory, "polyplus/skins")

    /** Raised when a skin is deliberately not recorded. */
    internal class SkinRecordSkipped(reason: String) : Exception(reason)

    private data class RecordFailure(val at: Long, val conflict: Boolean)

    internal fun textureLocation(hash: String): Identifier = Identifier.fromNamespaceAndPath("polyplus", "skin/$hash")

    internal fun texturePath(hash: String): Identifier =
        Identifier.fromNamespaceAndPath("polyplus", "textures/skin/$hash.png")

    /**
     * A 32-pixel-tall legacy skin becomes a 64x64 canvas with its limbs copied into the modern
     * slots. Any other height returns the same instance unchanged.
     */
    internal fun modernLayout(source: BufferedImage): BufferedImage {
        if (source.height != 32) return source
        return BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).let { target ->
            val g = target.createGraphics()
            g.drawImage(source, 0, 0, null)
            for (copy in LEGACY_LIMB_COPIES) {
                g.drawImage(
                    source,
                    copy[0],
                    copy[1],
                    copy[2],
                    copy[3],
                    copy[4],
                    copy[5],
                    copy[6],
                    copy[7],
                    null
                )
            }
            g.dispose()
            target
        }
    }

    internal fun previewImage(source: BufferedImage): BufferedImage {
        // This draws into a fresh ARGB copy so the alpha edits never touch the skin used for the
        // main texture.
        val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.drawImage(source, 0, 0, null)
        graphics.dispose()
        fun opaque(x0: Int, y0: Int, x1: Int, y1: Int) {
            // Bounds are clamped to the image, so on a 64x32 image the 48..64 rows are skipped.
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) image.setRGB(
                x,
                y,
                image.getRGB(x, y) or 0xFF000000.toInt()
            )
        }
        // The hat overlay is wiped only when every pixel's alpha is at least 128. A single
        // translucent pixel keeps the whole region.
        fun clearIfOpaque(x0: Int, y0: Int, x1: Int, y1: Int) {
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) if ((image.getRGB(
                    x,
                    y
                ) ushr 24) < 128
            ) return
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) image.setRGB(
                x,
                y,
                image.getRGB(x, y) and 0x00FFFFFF
            )
        }
        // The later opaque row 16..32 refills the lower half of the legacy hat area, so only rows
        // 0..16 stay cleared.
        opaque(0, 0, 32, 16)
        if (image.height <= 32) clearIfOpaque(32, 0, 64, 32)
        opaque(0, 16, 64, 32)
        opaque(16, 48, 48, 64)
        return image
    }

    /**
     * The hash must be 32 to 64 lowercase hex characters after lowercasing. Anything else gets no
     * cache file, so the name cannot carry path separators.
     */
    private fun cacheFile(hash: String): File? =
        hash.lowercase(Locale.ROOT).takeIf { HASH_PATTERN.matches(it) }?.let { File(cacheDir, "$it.png") }

    internal fun readCache(hash: String): BufferedImage? {
        val file = cacheFile(hash) ?: return null
        if (!file.isFile) return null
        // A cache file that cannot be read or decoded is deleted, so the next load downloads it
        // again.
        return runCatching { file.readBytes() }.getOrNull()?.let(::decode) ?: run {
            runCatching { file.delete() }
            null
        }
    }

    internal fun decode(bytes: ByteArray): BufferedImage? = runCatching {
        ImageIO.read(ByteArrayInputStream(bytes))
    }.getOrNull()

    internal fun writeCache(hash: String, bytes: ByteArray) {
        val file = cacheFile(hash) ?: return
        // An existing cache file is never overwritten.
        if (!file.isFile) {
            if (cacheDir.isDirectory || cacheDir.mkdirs()) file.writeBytes(bytes)
        }
    }

    private fun loadTexture(
        hash: String,
        url: String,
    ) {
        PolyPlusClient.SCOPE.launch {
            // A failed download, decode or conversion ends silently and registers nothing.
            runCatching {
                // Prefer the disk cache; otherwise download and cache the texture once it decodes.
                val image = readCache(hash) ?: run {
                    val bytes = download(url).getOrNull() ?: return@launch
                    // Bytes are cached only after they decode, so an undecodable download is never
                    // written to disk.
                    decode(bytes)?.also { writeCache(hash, bytes) }
                } ?: return@launch
                val skin = modernLayout(image)

                fun nativeImage(source: BufferedImage): NativeImage = ByteArrayOutputStream().use { out ->
                    ImageIO.write(source, "png", out)
                    NativeImage.read(out.toByteArray())
                }

                val texture = nativeImage(skin)
                val preview = nativeImage(previewImage(skin))
                // Texture registration is handed to the client thread. The preview goes under the
                // same location with a ".preview" suffix.
                Minecraft.getInstance().execute {
                    val textures = Minecraft.getInstance().textureManager
                    textures.register(textureLocation(hash), DynamicTexture(texturePath(hash)::toString, texture))
                    textures.register(
                        textureLocation(hash).withSuffix(".preview"),
                        DynamicTexture({ "$hash.preview" }, preview),
                    )
                }
            }
        }
    }

    private fun replace(skin: PlayerSkinInfo) {
        val existing = skins
        // An existing skin with the same id is replaced in place and keeps its position. A new id
        // is put first.
        skins = if (existing.any { it.id == skin.id }) {
            existing.map { if (it.id == skin.id) skin else it }
        } else {
            listOf(skin) + existing
        }
    }

    /** Wraps an error in a [MojangSkinException] carrying the Mojang skin service's failure message. */
    private fun mojangFailure(error: Throwable): Throwable =
        MojangSkinException(MojangSkinService.failureMessage(error))

    /**
     * This sets the state to Unavailable before returning the privacy failure.
     */
    private fun <T> unavailable(): Result<T> {
        state =
            LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
        return OutfitApi.privacyFailure()
    }
}
