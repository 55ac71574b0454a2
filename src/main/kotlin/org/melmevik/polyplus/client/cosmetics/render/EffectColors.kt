/*
 * Connects a cosmetic's effect scene to the color and palette caches. sync reads the owner's saved
 * colors for the cosmetic and paints them into the scene keyed by wearer. colorway picks the
 * starting colorway from the cached palette, passing variantKey through when none is cached.
 */
package org.melmevik.polyplus.client.cosmetics.render

import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import java.util.UUID

/** Paints a cosmetic's volumetric effect with a wearer's colors. */
object EffectColors {
    /** Repaints [cosmetic]'s effect scene for [wearer] with [owner]'s saved colors for that cosmetic;
     *  does nothing when the scene has no effects or there is no owner. */
    fun sync(cosmetic: AttachedCosmetic, wearer: Long, owner: java.util.UUID?, preview: Boolean = false) {
        val scene = cosmetic.scene
        // In either case the saved colors are not looked up at all.
        if (!scene.hasEffects || owner == null) return
        scene.paint(wearer, cosmetic.colorway, CosmeticColors.get(owner, cosmetic.cosmeticId, preview))
    }

    /** The colorway a cosmetic should open on, from the cached palette only; [variantKey] when no palette
     *  is cached. */
    fun colorway(cosmeticId: Int, variantKey: String?): String? {
        val palette = CosmeticPalettes.cached(cosmeticId) ?: return variantKey
        return palette.designedColorway(variantKey)
    }
}
