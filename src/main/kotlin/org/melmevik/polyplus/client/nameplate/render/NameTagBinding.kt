/*
 * Holds a legacy nameplate's wearer, profile name, equip and own flag, with rowAlpha and
 * sneakAlpha as its only mutable state.
 */
package org.melmevik.polyplus.client.nameplate.render

import java.util.UUID

import org.melmevik.polyplus.client.nameplate.NameplateEquip

/**
 * A legacy nameplate pending for the extracted entity.
 * [rowAlpha] is the row alpha the sneaking plate is scored against, starting fully opaque.
 */
class NameTagBinding(
    val wearer: UUID,
    val profileName: String,
    val equip: NameplateEquip,
    val own: Boolean
) {
    var rowAlpha = 255
    var sneakAlpha = 0
}
