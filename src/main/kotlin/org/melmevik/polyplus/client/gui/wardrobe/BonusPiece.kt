package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * A piece that belongs to a group of variants.
 * @param group The group key the piece sits under.
 * @param variant The piece itself.
 * @param side The limb side, or null for a central piece.
 * @param groupVariants Every variant in the group; defaults to just [variant].
 * @param groupSides Every side in the group; defaults to just [side].
 */
class BonusPiece(
    val group: String,
    val variant: String,
    val side: BodySlot?,
    val groupVariants: Set<String> = setOf(variant),
    val groupSides: Set<BodySlot?> = setOf(side),
)
