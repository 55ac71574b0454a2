/*
 * Turns a renderer's per-frame effect events into positioned sounds and particles, and collects
 * its effect geometry into a growing quad buffer that the inner Source exposes. afterRows drives
 * each call: it resets the quad count when CosmeticWearers.frame changes, dispatches events
 * against the caller's root matrices, then appends geometry and queues the source with
 * CosmeticEffects. Sounds are released through a Cleaner registration, either by close or once
 * this object becomes unreachable, and close also releases uploaded textures. Geometry is built
 * against a view derived from CosmeticOrigin, offset by however far the origin moved since the
 * last build.
 */
package org.melmevik.polyplus.client.cosmetics.render

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonObject
import java.lang.ref.Cleaner
import kotlin.math.max
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures

@StabilityInferred(parameters = 0)
internal class HostEffects(
    private val renderer: Renderer,
    asset: CosmeticAsset,
    meta: JsonObject?,
    name: String,
) {
    val hasEffects = renderer.hasEffects()

    private val sounds = if (hasEffects) EffectMedia.sounds(asset, meta) else emptyArray()
    private val soundCleanable: Cleaner.Cleanable? =
        if (sounds.isEmpty()) null else EffectMedia.CLEANER.register(this, EffectMedia.releaser(sounds))
    private val vanilla = if (hasEffects) EffectMedia.vanilla(meta) else emptyArray()
    private var textures = if (hasEffects) EffectMedia.upload(asset, name) else emptyList()

    val effectTextures: List<class_2960>
        get() = textures

    private var quads = FloatArray(0)
    private var quadCount = 0
    private val source = Source()
    internal val effectSource: EffectSource get() = source
    /**
     * Frame that quadCount belongs to; -1 forces a reset on the first call.
     */
    private var frame = -1

    // Six ints and five floats per event.
    private var eventInts = IntArray(48)
    private var eventFloats = FloatArray(40)
    private val view = FloatArray(12)
    private var geometryOut = FloatArray(0)
    // Floating-origin position the last view was built against.
    private var viewEpoch = -1
    private var viewX = 0.0
    private var viewY = 0.0
    private var viewZ = 0.0

    /**
     * A non-local call passes -1 as the local row, which no event row matches; stride 0 makes
     * every event read the matrix at index 0.
     */
    fun afterFrame(root: FloatArray, local: Boolean, draw: Boolean = true) =
        afterRows(root, 0, 0, if (local) 0 else -1, draw)

    // Handles events for rows of [roots]: each row's root matrix starts at
    // row * [stride] + [rootAt]. With [draw] this frame's geometry is appended, and with
    // [queue] the quads are handed to CosmeticEffects.
    internal fun afterRows(
        roots: FloatArray, stride: Int, rootAt: Int, localRow: Int,
        draw: Boolean = true, queue: Boolean = true,
    ) {
        if (!hasEffects) return
        CosmeticWearers.begin()
        // Calls within one frame accumulate quads, and only a new frame clears them.
        if (frame != CosmeticWearers.frame) {
            frame = CosmeticWearers.frame
            quadCount = 0
        }
        events(roots, stride, rootAt, localRow)
        if (!draw) return
        geometry()
        if (queue) CosmeticEffects.pending(source)
    }

    fun close() {
        soundCleanable?.clean()
        textures.forEach { RemoteTextures.release(it) }
        textures = emptyList()
        quadCount = 0
    }

    private inner class Source : EffectSource {
        override val effectTextures get() = this@HostEffects.textures
        override val quads get() = this@HostEffects.quads
        override val quadCount get() = this@HostEffects.quadCount
        override fun computeFor(frame: Int) = frame == this@HostEffects.frame
    }

    private fun events(roots: FloatArray, stride: Int, rootAt: Int, localRow: Int) {
        // The returned count can exceed what fit, so the buffer is resized and read again; 10
        // events need 60 ints, more than 48, so a 60-int array is used.
        var events = renderer.effectEvents(eventInts)
        if (events * 6 > eventInts.size) {
            eventInts = IntArray(events * 6)
            events = renderer.effectEvents(eventInts)
        }
        if (events * 5 > eventFloats.size) eventFloats = FloatArray(events * 5)
        renderer.effectEventFloats(eventFloats)
        for (e in 0 until events) {
            val at = e * 6
            val f = e * 5
            val row = eventInts[at]
            val root = row * stride + rootAt
            // Events whose matrix would run past the array are skipped; indices 3, 7 and 11 supply
            // the x, y and z offsets.
            if (root < 0 || root + 11 >= roots.size) continue
            val local = row == localRow
            val x = CosmeticOrigin.x + roots[root + 3] + eventFloats[f]
            val y = CosmeticOrigin.y + roots[root + 7] + eventFloats[f + 1]
            val z = CosmeticOrigin.z + roots[root + 11] + eventFloats[f + 2]
            val effect = eventInts[at + 5]
            // Kind 1 plays a sound and kind 2 spawns a vanilla particle, other kinds are ignored,
            // and getOrNull drops out-of-range effect indices.
            when (eventInts[at + 4]) {
                1 -> sounds.getOrNull(effect)?.let {
                    CosmeticSoundPlayer.play(it, x, y, z, eventFloats[f + 3], eventFloats[f + 4], local)
                }
                2 -> vanilla.getOrNull(effect)?.let { CosmeticSoundPlayer.particle(it, x, y, z) }
            }
        }
    }

    // Try the reused buffer first so steady state allocates nothing; -1 means it did not fit.
    private fun quadsInto(buffer: FloatArray?) = try {
        renderer.effectGeometry(view, buffer)
    } catch (_: IllegalArgumentException) {
        -1
    }

    private fun geometry() {
        var ox = 0f
        var oy = 0f
        var oz = 0f
        // On an origin change, the offset is how far the origin moved since the last view, so an x
        // move from 1000 to 1016 gives ox 16; the first build uses zero.
        if (viewEpoch != CosmeticOrigin.epoch) {
            if (viewEpoch >= 0) {
                ox = (CosmeticOrigin.x - viewX).toFloat()
                oy = (CosmeticOrigin.y - viewY).toFloat()
                oz = (CosmeticOrigin.z - viewZ).toFloat()
            }
            viewEpoch = CosmeticOrigin.epoch
            viewX = CosmeticOrigin.x
            viewY = CosmeticOrigin.y
            viewZ = CosmeticOrigin.z
        }
        CosmeticOrigin.view(view, ox, oy, oz)
        var drawn = quadsInto(geometryOut)
        if (drawn < 0) {
            // A null buffer returns the quad count needed, at 27 floats per quad plus a quarter
            // headroom: 8 quads give 216 floats, allocated as 270.
            val count = renderer.effectGeometry(view, null)
            if (count <= 0) return
            val floats = count * 27
            geometryOut = FloatArray(floats + floats / 4) // headroom
            drawn = renderer.effectGeometry(view, geometryOut)
        }
        if (drawn <= 0) return
        val needed = (quadCount + drawn) * 27
        // Growing to at least double the size keeps repeated appends from copying every frame.
        if (quads.size < needed) quads = quads.copyOf(max(needed, quads.size * 2))
        geometryOut.copyInto(quads, quadCount * 27, 0, drawn * 27)
        quadCount += drawn
    }
}
