// Stand-in for the maker's native renderer's nameplate archive (plusrenderer, not served; a renderer is not
// rebuilt): it reads the zip the callers hand it, keeps manifest.json as the metadata and shaders.json as
// the shaders of every dialect, and decodes its PNGs (in name order) as its textures; no effects.
package org.melmevik.plusrenderer

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class NameplateAsset private constructor(
    private val meta: String?,
    private val shaders: String,
    private val issues: String,
    private val textures: List<ByteArray>,
) : AutoCloseable {
    /** 0 loaded, 6 malformed archive (see issuesJson). */
    fun status(): Int = if (meta != null) 0 else 6
    fun metaJson(): String = meta ?: "{}"
    fun issuesJson(): String = issues

    @Suppress("UNUSED_PARAMETER")
    fun shadersJson(dialect: Int): String = shaders

    fun textureCount(): Int = textures.size

    /** The byte size of texture [index] as RGBA, its width and height put in [size]; its pixels copied into [rgba] when given. */
    fun texture(index: Int, size: IntArray, rgba: ByteArray?): Int {
        val image = ImageIO.read(ByteArrayInputStream(textures[index])) ?: return 0
        size[0] = image.width
        size[1] = image.height
        if (rgba != null) for (y in 0 until image.height) for (x in 0 until image.width) {
            val argb = image.getRGB(x, y)
            val at = (y * image.width + x) * 4
            rgba[at] = (argb shr 16).toByte()
            rgba[at + 1] = (argb shr 8).toByte()
            rgba[at + 2] = argb.toByte()
            rgba[at + 3] = (argb ushr 24).toByte()
        }
        return image.width * image.height * 4
    }

    override fun close() {}

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun parse(bytes: ByteArray, offset: Int, identity: Long): NameplateAsset {
            val files = sortedMapOf<String, ByteArray>()
            try {
                readArchive(bytes, offset, files)
            } catch (e: java.io.IOException) {
                return NameplateAsset(null, "{}", "[\"${e.message}\"]", emptyList())
            }
            val meta = files["manifest.json"]?.decodeToString()
                ?: return NameplateAsset(null, "{}", "[\"no manifest.json\"]", emptyList())
            return NameplateAsset(meta, files["shaders.json"]?.decodeToString() ?: "{}", "[]", files.filterKeys { it.endsWith(".png") }.values.toList())
        }
    }
}
