/*
 * Builds a renderable prop from geometry JSON, optional animation JSON and a PNG, with one scene
 * per named state. For each state, load picks that state's clip or falls back to the first state's
 * clip, fixes its looping and merges any extra bone channels. It then zips the clip as the idle
 * clip of a flying pet and hands the archive to CosmeticAsset.parse. The finished model maps bone,
 * variable and state names to indices and turns clip lengths into ticks. Closing the model closes
 * every scene, and a failed state closes the scenes already built before the exception propagates.
 */
package org.melmevik.polyplus.client.lobby

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.melmevik.plusrenderer.CosmeticAsset
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil

/**
 * A prop model with one scene per animation state, each state's animation driving its own scene.
 *
 * Each state is compiled through the renderer's pet archetype `"flying"`, playing that state's clip
 * as its idle clip.
 */
class PropModel private constructor(
    geometry: PropGeometry,
    private val lengths: Map<String, Double>,
    private val states: List<String>,
    variableNames: List<String>,
    val scenes: List<PropScene>,
) : AutoCloseable {
    /**
     * If geometry.order repeats a name, associate keeps the later index.
     */
    private val names = geometry.order.withIndex().associate { (i, name) -> name to i }
    private val variableIndex = variableNames.withIndex().associate { (i, name) -> name to i }

    val boneCount = geometry.order.size
    val variableCount = variableNames.size

    /**
     * An unknown state gives -1 from indexOf, which is raised to 0, so it selects the first
     * state's scene.
     */
    fun state(name: String): Int = states.indexOf(name).coerceAtLeast(0)

    fun variable(name: String): Int = variableIndex[name] ?: -1

    fun bone(name: String): Int = names[name] ?: -1

    fun ticks(state: String, fallback: Int): Int {
        val seconds = lengths[state] ?: return fallback
        // Converts seconds to ticks at 20 per second, rounding up: 1.01 s becomes 20.2, then 21. A
        // recorded length of 0.0, used for missing or non-numeric lengths, falls back.
        return ceil(seconds * 20.0).toInt().takeIf { it > 0 } ?: fallback
    }

    override fun close() = scenes.forEach(PropScene::close)

    companion object {
        private const val IDLE = "idle"
        private const val HOLD = "hold_on_last_frame"
        private val CAPABILITIES = arrayOf("controllers", "pets")

        /**
         * `extraBones` carries bone channels that are added to the clip of every state.
         *
         * [variables] names the expression variables handed to every scene, so the model and the scene
         * agree on the slot of every name.
         */
        fun load(
            geometryJson: String,
            animationJson: String?,
            png: ByteArray,
            kind: String,
            states: List<String>,
            extraBones: JsonObject? = null,
            variables: List<String> = emptyList(),
        ): PropModel {
            val root = JsonParser.parseString(geometryJson).asJsonObject
            val geometry = PropGeometryParser.parse(root)
            val animations = animationJson
                ?.let { JsonParser.parseString(it).asJsonObject.getAsJsonObject("animations") }
                ?: JsonObject()
            // This is the first state's clip and the fallback for states without their own; an
            // empty states list throws here.
            val idle = animations.getAsJsonObject("animation.$kind.${states.first()}")

            val lengths = HashMap<String, Double>()
            // Shared by every state; the PNG's width and height sit at offsets 16 and 20.
            val frames = GiftShapes.frames(
                int(png, 16),
                int(png, 20),
                geometry.textureWidth,
                geometry.textureHeight,
            )
            val pet = JsonObject().apply { addProperty("archetype", "flying") }.toString().toByteArray()
            val built = ArrayList<PropScene>()
            try {
                for (state in states) {
                    val source = animations.getAsJsonObject("animation.$kind.$state") ?: idle
                    // The copy keeps the later edits from touching the parsed tree, which matters
                    // because several states may share the fallback clip. When no clip exists at
                    // all, a bare looping clip is used.
                    val animation = source?.deepCopy() ?: JsonObject().apply { addProperty("loop", true) }
                    val length = animation.get("animation_length")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    // The value recorded here is the source length, not the 1-second length added
                    // below, so ticks still falls back for such states.
                    lengths[state] = length?.asDouble ?: 0.0
                    // A clip without a loop, or with loop:false, holds on its last frame.
                    if (animation.get("loop")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && !it.asBoolean } != false) {
                        animation.addProperty("loop", HOLD)
                    }
                    // Dress the clip of every state with the extra bones' channels, giving it a length
                    // if it has none.
                    if (extraBones != null) {
                        // The negated test also treats NaN as missing.
                        if (!(lengths.getValue(state) > 0.0)) animation.addProperty("animation_length", 1)
                        val bones = animation.getAsJsonObject("bones") ?: JsonObject().also { animation.add("bones", it) }
                        // Extra channels replace any same-named bone in the clip, and the same
                        // element objects are added to every state's clip.
                        for ((bone, channels) in extraBones.entrySet()) bones.add(bone, channels)
                    }
                    val wrapped = JsonObject().apply {
                        // The clip is stored under the idle name so the flying archetype plays it
                        // as its idle clip.
                        add("animation.$kind.$IDLE", animation)
                    }
                    val asset = JsonObject().apply {
                        addProperty("format_version", "1.8.0")
                        add("animations", wrapped)
                    }
                    val bundle = zip(
                        "pet.json" to pet,
                        "prop.geo.json" to geometryJson.toByteArray(),
                        "prop.animation.json" to asset.toString().toByteArray(),
                        "prop.png" to png,
                    )
                    // The checksum covers the whole zip byte array passed to parse.
                    val crc = CRC32().also { it.update(bundle) }
                    val archive = CosmeticAsset.parse(bundle, 0, crc.value, CAPABILITIES)
                    if (!archive.loaded()) {
                        val why = archive.issuesJson()
                        // The archive is closed before error throws, and that
                        // IllegalStateException is caught below as a RuntimeException.
                        archive.close()
                        error("plusrenderer could not load the $state clip of the $kind prop: $why")
                    }
                    built.add(PropScene(archive, variables, frames))
                }
            } catch (ex: RuntimeException) {
                built.forEach(PropScene::close)
                throw ex
            }
            return PropModel(geometry, lengths, states, variables, built)
        }

        private fun zip(vararg files: Pair<String, ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            // use closes the stream, which writes the zip's trailing directory before the bytes
            // are read out.
            ZipOutputStream(out).use { zip ->
                for ((name, data) in files) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(data)
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private fun int(bytes: ByteArray, at: Int): Int {
            // Input too short for four bytes yields 0.
            if (bytes.size < at + 4) return 0
            // Reads a big-endian 32-bit value, so bytes 00 00 01 00 give 256.
            return ((bytes[at].toInt() and 0xFF) shl 24) or
                ((bytes[at + 1].toInt() and 0xFF) shl 16) or
                ((bytes[at + 2].toInt() and 0xFF) shl 8) or
                (bytes[at + 3].toInt() and 0xFF)
        }
    }
}
