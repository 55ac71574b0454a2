/*
 * Holds one pet template: raw RGBA pixels become a base texture and an optional glow texture, a
 * scene is built lazily from them, and recoloured copies of the base are made on demand and kept
 * in a size-bounded cache. [upload] must run first, because [scene] and [paint] return null until
 * the base texture exists. A failure while building the scene or a recolour sets a flag, and later
 * calls then skip that work. [close] releases every registered texture, the scene and the
 * cosmetic, and bumps [paintGeneration].
 */
package org.melmevik.polyplus.client.pets

import com.google.gson.JsonObject
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.cosmetics.render.CustomColors
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A pet template, shared between every pet of its kind. Holds the pixels, the animation, the interaction picks and
 * the recolour pipeline.
 *
 * The template registers its GPU texture on [upload] and frees everything it built on [close].
 */
class PetAsset(
    val id: Int,
    internal val revision: CosmeticRevision,
    internal val cosmetic: CosmeticAsset,
    val archetype: PetArchetype,
    val leashRadius: Float,
    val scale: Float,
    val anchor: String?,
    internal val frames: Int,
    val isAnimated: Boolean,
    private val width: Int,
    private val height: Int,
    private var pixels: ByteArray?,
    internal val interactions: Map<PetInteraction, PetRoles>,
    internal val sharedRoles: List<PetSharedRole>,
    internal val meta: JsonObject,
    private val paletteSlots: List<String>,
    internal val colorways: Int,
    internal val colorway: Int,
    private val paintable: Boolean,
    private var glowPixels: ByteArray? = null,
) {
    /**
     * Every texture this asset registers, base, glow and recolours, uses this prefix built from
     * the id and revision.
     */
    private val texturePrefix = PetAssets.texturePrefix(id, revision)

    /** The recolours of the base texture, keyed by their texture key. */
    private val painted = PetPaintCache<PetPaint>(width.toLong() * height * 4)

    /** The unrecoloured base texture. */
    private var basePaint: PetPaint? = null

    /** Its GPU texture, registered by [upload]. */
    var texture: class_2960? = null
        private set

    /** The emissive texture, registered alongside [texture]. */
    internal var glowTexture: class_2960? = null
        private set

    /** Bumped when the asset is closed and its recolours are unregistered. */
    internal var paintGeneration = 0
        private set

    /** Its model and animation, made when the pet first needs them. */
    private var scene: PetScene? = null

    /**
     * These flags are only ever set, never cleared, so one failure or close is final for this
     * asset.
     */
    private var sceneFailed = false
    private var paintFailed = false
    private var closed = false

    internal fun customColors(colors: Map<String, Int>?): CustomColors? = CustomColors.of(paletteSlots, colors)

    internal fun sharedRole(interaction: PetInteraction, role: Int): PetSharedRole? =
        sharedRoles.firstOrNull { it.interaction == interaction && it.role == role }

    /** Registers the base texture and the glow texture, once, and frees the pixels they were built from. */
    internal fun upload() {
        val rgba = pixels ?: return
        // Clearing pixels before registering makes a second call return at once.
        pixels = null
        val registered = PetTextures.register(texturePrefix, width, height, rgba)
        basePaint = PetPaint(registered)
        texture = registered
        // A glow texture exists only when glow pixels were supplied, and it shares the base
        // texture's size.
        glowPixels?.let {
            glowPixels = null
            glowTexture = PetTextures.register(texturePrefix, width, height, it)
        }
    }

    /** Its model and animation. Null until the texture is up, after a failure to build it, or once closed. */
    internal fun scene(): PetScene? {
        // The scene needs the registered texture, so it is never built before [upload].
        if (closed || sceneFailed || texture == null) return null
        scene?.let { return it }
        return try {
            PetScene(this).also { scene = it }
        } catch (ex: RuntimeException) {
            sceneFailed = true
            LOGGER.error("Could not set up pet cosmetic {} for drawing", id, ex)
            null
        }
    }

    /**
     * The base texture coloured by a colorway and a map of named palette colours, cached. A [colorway] outside the
     * asset's colourways picks none. Falls back to the base when the asset is not paintable, and shows the base for
     * [RETRY_NANOS] when the cache turns a new recolour down.
     */
    internal fun paint(colorway: Int, colors: Map<String, Int>?, now: Long): PetPaint? {
        val base = basePaint ?: return null
        if (closed || paintFailed || !paintable) return base
        // With colorways 3, a colorway of 5 becomes -1, meaning no colourway.
        val chosen = if (colorway in 0 until colorways) colorway else -1
        // Only colours that name a palette slot take part in the recolour.
        val count = colors?.keys?.count { it in paletteSlots } ?: 0
        // Returning here leaves the cache untouched for a pet with no effective recolour.
        if (chosen == -1 && count == 0) return base
        // The arrays are sized to the matching count, so they fill exactly. With slots
        // ["eye","body"] and colors {"body" to 0xFF0000, "tail" to 1}, count is 1, slots is [1]
        // and rgb is [0xFF0000].
        val slots = IntArray(count)
        val rgb = IntArray(count)
        if (colors != null && count > 0) {
            var i = 0
            for ((slot, color) in colors) {
                val index = paletteSlots.indexOf(slot)
                if (index >= 0) {
                    slots[i] = index
                    rgb[i] = color
                    i++
                }
            }
        }
        return try {
            val key = cosmetic.textureKey(0, chosen, slots, rgb)
            // A cached recolour is returned before admission is asked, so repeat requests cost no
            // new texture.
            painted.get(key)?.let { return it }
            val frame = PetFrames.frame
            // When the cache refuses another recolour this frame, show the base texture and ask again later.
            if (!painted.admit(frame) { release(it) }) {
                // This reuses the base texture without registering anything and carries a retry
                // time 2 seconds later.
                return PetPaint(base.texture, now + RETRY_NANOS)
            }
            val rgba = ByteArray(width * height * 4)
            cosmetic.resolveTexture(0, chosen, slots, rgb, IntArray(2), rgba)
            PetPaint(PetTextures.register(texturePrefix, width, height, rgba))
                .also { painted.put(key, it, frame) }
        } catch (ex: RuntimeException) {
            // After this, every later call returns the base without trying to recolour.
            paintFailed = true
            LOGGER.error("Could not colour pet cosmetic {}", id, ex)
            base
        }
    }

    /** Marks a recolour released and unregisters its texture. */
    private fun release(paint: PetPaint) {
        // Setting the flag lets anyone still holding this paint see that its texture is gone.
        paint.released = true
        PetTextures.release(paint.texture)
    }

    /** Forgets what the scene keeps for this wearer. */
    internal fun forget(wearer: Long) {
        scene?.forget(wearer)
    }

    /** Breaks the rings of this wearer's pets in the scene. */
    internal fun breakRings(wearer: Long) {
        scene?.breakRings(wearer)
    }

    /** Frees whatever this template built. */
    internal fun close() {
        // A second close does nothing.
        if (closed) return
        closed = true
        scene?.close()
        scene = null
        texture?.let { PetTextures.release(it) }
        texture = null
        glowTexture?.let { PetTextures.release(it) }
        glowTexture = null
        glowPixels = null
        // The base paint shares [texture], which was released above, so here it is only flagged.
        basePaint?.released = true
        basePaint = null
        painted.clear { release(it) }
        // Callers can compare generations to notice that recolours they hold were unregistered.
        paintGeneration++
        pixels = null
        cosmetic.close()
    }

    private companion object {
        /** How long a pet shows the base texture before asking again for a recolour the cache turned down. */
        const val RETRY_NANOS = 2_000_000_000L

        val LOGGER: Logger = LoggerFactory.getLogger("polyplus/pets")
    }
}
