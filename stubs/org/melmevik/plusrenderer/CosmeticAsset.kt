// Stand-in for the maker's native renderer's cosmetic archive (plusrenderer, not served; a renderer is not
// rebuilt): it reads the zip the callers hand it, keeps manifest.json as the metadata (an archive of animation
// files alone is an emote of those clips; one with pet.json a pet with those settings) and decodes the first
// PNG as texture 0 and the .ogg files as its sounds; no effects, colourways are not applied (the pixels come back as stored).
package org.melmevik.plusrenderer

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO

class CosmeticAsset private constructor(
    private val meta: String?,
    private val width: Int,
    private val height: Int,
    private val pixels: ByteArray,
    private val identity: Long,
    private val issues: String,
    private val sounds: List<ByteArray> = emptyList(),
) : AutoCloseable {
    private var closed = false

    /** 0 loaded, 1 malformed archive (see issuesJson). */
    fun status(): Int = if (meta != null) 0 else 1
    fun loaded(): Boolean = !closed && meta != null
    fun metaJson(): String = meta ?: "{}"
    fun issuesJson(): String = issues

    /** Fills info with width and height and returns the byte size of texture [index] as RGBA. */
    fun textureInfo(index: Int, info: IntArray): Int {
        check(index == 0 && pixels.isNotEmpty()) { "no texture $index" }
        info[0] = width
        info[1] = height
        return pixels.size
    }

    fun textureCount(): Int = if (pixels.isNotEmpty()) 1 else 0

    /** The bytes of bundled sound [index] (the archive's .ogg files in name order), null when there is none. */
    fun sound(index: Int): ByteArray? = sounds.getOrNull(index)

    /** One key per texture look: the same texture, colourway and colours give the same key. */
    fun textureKey(index: Int, colorway: Int, slots: IntArray?, rgb: IntArray?): Long {
        var key = identity * 31 + index
        key = key * 31 + colorway
        key = key * 31 + (slots?.contentHashCode() ?: 0)
        return key * 31 + (rgb?.contentHashCode() ?: 0)
    }

    fun resolveTexture(index: Int, colorway: Int, slots: IntArray?, rgb: IntArray?, info: IntArray?, rgba: ByteArray) {
        textureInfo(index, info ?: IntArray(3))
        pixels.copyInto(rgba, 0, 0, minOf(pixels.size, rgba.size))
    }

    fun effectTextureCount(): Int = 0
    fun effectTextureInfo(index: Int, info: IntArray): Int = throw IllegalArgumentException("no effect texture $index")
    fun effectTexture(index: Int, bytes: ByteArray): Unit = throw IllegalArgumentException("no effect texture $index")

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun parse(bytes: ByteArray, offset: Int, identity: Long, capabilities: Array<String>): CosmeticAsset {
            val files = HashMap<String, ByteArray>()
            try {
                readArchive(bytes, offset, files)
            } catch (e: java.io.IOException) {
                return CosmeticAsset(null, 0, 0, ByteArray(0), identity, "[\"${e.message}\"]")
            }
            val meta = files["pet.json"]?.let { petMeta(files["manifest.json"], it) } ?: files["manifest.json"]?.decodeToString() ?: animationsMeta(files) ?: "{}"
            val sounds = files.entries.filter { it.key.endsWith(".ogg") }.sortedBy { it.key }.map { it.value }
            val png = files.entries.filter { it.key.endsWith(".png") }.minByOrNull { it.key }?.value
            val image = png?.let { ImageIO.read(ByteArrayInputStream(it)) }
                ?: return CosmeticAsset(meta, 0, 0, ByteArray(0), identity, "[]", sounds)
            val rgba = ByteArray(image.width * image.height * 4)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                val at = (y * image.width + x) * 4
                rgba[at] = (argb shr 16).toByte()
                rgba[at + 1] = (argb shr 8).toByte()
                rgba[at + 2] = argb.toByte()
                rgba[at + 3] = (argb ushr 24).toByte()
            }
            return CosmeticAsset(meta, image.width, image.height, rgba, identity, "[]", sounds)
        }
    }
}

/**
 * An archive of Bedrock animation files alone (a built-in emote) compiles to an emote whose clips are its
 * animations, each with its length and loop mode (true: loop; a string as it stands; none: once); null when it has none.
 */
private fun animationsMeta(files: Map<String, ByteArray>): String? {
    val clips = files.filterKeys { it.endsWith(".animation.json") }.values.flatMap { file ->
        com.google.gson.JsonParser.parseString(file.decodeToString()).asJsonObject.getAsJsonObject("animations").entrySet()
    }.ifEmpty { return null }.map { (name, animation) ->
        val clip = animation.asJsonObject
        val loop = clip["loop"]?.asJsonPrimitive?.let { if (it.isBoolean) (if (it.asBoolean) "loop" else "once") else it.asString } ?: "once"
        com.google.gson.JsonObject().apply {
            addProperty("name", name)
            addProperty("length", clip["animation_length"]?.asFloat ?: 0f)
            addProperty("loop", loop)
        }
    }
    return com.google.gson.JsonObject().apply {
        addProperty("kind", "emote")
        add("clips", com.google.gson.JsonArray().apply { clips.forEach(::add) })
    }.toString()
}

/** A pet's bundle compiles to its manifest (if any) as a pet, whose settings are [pet] (pet.json). */
private fun petMeta(manifest: ByteArray?, pet: ByteArray): String =
    (manifest?.let { com.google.gson.JsonParser.parseString(it.decodeToString()).asJsonObject } ?: com.google.gson.JsonObject()).apply {
        if (!has("kind")) addProperty("kind", "pet")
        add("pet", com.google.gson.JsonParser.parseString(pet.decodeToString()))
    }.toString()

/** Reads the files of a bundle's zip archive (from [offset] on) into [files], by name. */
internal fun readArchive(bytes: ByteArray, offset: Int, files: MutableMap<String, ByteArray>) {
    ZipInputStream(ByteArrayInputStream(bytes, offset, bytes.size - offset)).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory) files[entry.name] = zip.readBytes()
        }
    }
}
