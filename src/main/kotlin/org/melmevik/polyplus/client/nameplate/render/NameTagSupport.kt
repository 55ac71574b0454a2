/*
 * Decides which players get a custom nameplate and runs each one through the active draw source.
 * binding() caches one NameTagBinding per wearer, and prepare() copies that binding into a
 * reusable NameplateDrawTag and fills the draw list. The caller then runs measureAndDraw() on tags
 * that prepared successfully and endFrame() once per frame. A bundle that throws while preparing
 * is recorded in a shared failed set, so usable() and failed() report it as off. The small colour
 * and alpha helpers serve the text drawing code.
 */
package org.melmevik.polyplus.client.nameplate.render

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusBadge
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.nameplate.NameplateBundle
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

/**
 * Shared state and drawing helpers for nameplates.
 */
object NameTagSupport {
    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/Nameplates")

    /** The plate's own opacity. */
    const val PLATE_OPACITY = 0.7f

    /** Alpha below which a name is treated as not drawn. Text faint enough to round to invisible is invisible. */
    const val VISIBLE_ALPHA = 0x1A

    private const val MAX_BINDINGS = 256

    private const val RGB = 0xFFFFFF

    /**
     * Access-ordered (the third constructor argument), so both reads and writes refresh an entry.
     * Once a put pushes the size past MAX_BINDINGS, the least recently used wearer is dropped.
     */
    private val bindings: LinkedHashMap<UUID, NameTagBinding> =
        object : LinkedHashMap<UUID, NameTagBinding>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<UUID, NameTagBinding>): Boolean {
                return size > MAX_BINDINGS
            }
        }

    /**
     * Held weakly, so this set alone never keeps a failed bundle in memory.
     */
    private val failedBundles: MutableSet<NameplateBundle> = Collections.newSetFromMap(WeakHashMap())

    /** Resolve (or reuse) the cached binding for this wearer, or `null` when nothing should draw. */
    fun binding(wearer: UUID, profileName: String, own: Boolean): NameTagBinding? {
        // Returning early here leaves any cached entry in place; it is reused later only if it
        // still matches.
        if (!PolyPlusCosmeticsConfig.isVisible(BodySlot.Nameplate, wearer)) return null
        val equip = NameplateWearers.resolve(wearer) ?: return null

        val cached = bindings[wearer]
        // The equip is compared by identity, so a newly resolved equip object always forces a
        // fresh binding, even when its contents are equal.
        if (cached != null && cached.equip === equip && cached.own == own && cached.profileName == profileName) {
            return cached
        }

        val binding = NameTagBinding(wearer, profileName, equip, own)
        bindings[wearer] = binding
        return binding
    }

    fun usable(binding: NameTagBinding): Boolean = binding.equip.bundle !in failedBundles

    fun failed(bundle: NameplateBundle): Boolean = bundle in failedBundles

    /**
     * Fill [list] for one wearer. Returns `true` when [tag] is ready to be measured and drawn; on `false`
     * the tag has already been released.
     */
    fun prepare(
        binding: NameTagBinding,
        tag: NameplateDrawTag,
        list: NameplateDrawList,
        signals: PlayerSignalRecord?,
        distanceSq: Double,
    ): Boolean {
        // The list and every tag field are reset before delegating, because tags and lists are
        // reused across wearers and frames.
        list.reset()
        tag.wearer = binding.wearer
        tag.profileName = binding.profileName
        tag.equip = binding.equip
        tag.flags = if (binding.own) 2 else 0
        tag.badgeShown = PolyPlusBadge.shouldBadge(binding.wearer)
        tag.deferred = false
        tag.signals = signals
        // The local player's own plate always counts as distance zero.
        tag.distanceSq = if (binding.own) 0.0 else distanceSq

        return try {
            val drawn = NameplateDrawSources.current.prepare(tag, list)
            if (!drawn) release(tag)
            drawn
        } catch (e: RuntimeException) {
            // A throwing bundle is marked failed; the tag is released before returning false, as
            // the contract requires.
            fail(binding, e)
            release(tag)
            false
        }
    }

    fun measureAndDraw(tag: NameplateDrawTag, list: NameplateDrawList) {
        // measured() must run before draw() for the same tag.
        org.melmevik.polyplus.client.nameplate.render.NameplateDrawSources.current.measured(tag)
        org.melmevik.polyplus.client.nameplate.render.NameplateDrawSources.current.draw(tag, list)
    }

    fun release(tag: NameplateDrawTag) {
        // Drops references so a pooled tag does not keep equip or signal data alive between uses.
        tag.equip = null
        tag.signals = null
    }

    fun endFrame() {
        NameplateDrawSources.current.endFrame()
    }

    // Capped at one.
    fun plateAlpha(opacityScale: Float): Float = minOf(1f, opacityScale)

    // Keeps the colour's RGB and replaces its alpha with [hiddenAlpha].
    fun hide(color: Int, hiddenAlpha: Int): Int = (color and RGB) or (hiddenAlpha shl 24)

    // Full alpha when the top six bits of the colour are clear, otherwise the colour's own alpha.
    fun legacyPassAlpha(color: Int): Int = if (color and 0xFC000000.toInt() == 0) 255 else color ushr 24

    // Whether the text is redrawn: only when restyled and still visible.
    fun redrawsText(restyle: Boolean, alpha: Int): Boolean = restyle && alpha >= NameTagSupport.VISIBLE_ALPHA

    /**
     * Accepts only ASCII letters, digits and underscore, so accented letters return false.
     */
    fun wordChar(c: Char): Boolean = c == '_' || c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'

    fun fail(binding: NameTagBinding, e: Throwable) {
        // add() returns false for a bundle already in the set, so each bundle logs at most once.
        if (!failedBundles.add(binding.equip.bundle)) return
        LOGGER.error("Nameplate {} failed to draw and is off until it reloads", binding.equip.bundle.key, e)
    }

    /** Logs [message] with [e] on the nameplate logger. */
    fun error(message: String, e: Throwable) {
        LOGGER.error(message, e)
    }
}
