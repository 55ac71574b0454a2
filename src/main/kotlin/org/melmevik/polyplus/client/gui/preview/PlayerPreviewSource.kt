package org.melmevik.polyplus.client.gui.preview

import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.PetDefinition

/** Who a player preview shows: the local player as they are, or an outfit tried on. */
sealed interface PlayerPreviewSource {
    /** The local player with their own skin and equipped cosmetics. */
    data object LocalLive : PlayerPreviewSource

    /**
     * A preview with [equipment] (and [pet]) instead of the equipped cosmetics; [cape] is a cape
     * cosmetic id, [capeTextureOverride] a cape texture (the Mojang cape) used when no cape
     * cosmetic is set ([capeRightSided] as its cape source gives it), [skin] replaces the player's
     * skin, [tint] colours particles and [emote] plays.
     */
    data class Override(
        val equipment: CosmeticEquipment,
        val pet: PetDefinition? = null,
        val cape: Int? = null,
        val capeTextureOverride: Identifier? = null,
        val skin: PreviewSkin? = null,
        val tint: PreviewTint? = null,
        val emote: PreviewEmote? = null,
        val capeRightSided: Boolean = false,
    ) : PlayerPreviewSource {

        /** The cosmetic cape and the Mojang cape texture, under the names the lobby's wardrobe reads. */
        val capeCosmeticId: Int? get() = cape
        val mojangCape: Identifier? get() = capeTextureOverride
    }
}

/** The particle colour an outfit preview shows its cosmetics' effects in. */
data class PreviewTint(val particleColor: Int?)
