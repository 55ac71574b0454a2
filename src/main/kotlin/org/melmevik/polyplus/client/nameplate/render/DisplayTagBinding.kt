/*
 * Bundles what a display-list nameplate needs for one wearer: the profile name, equip, name line
 * index, own flag, signals and composed lines. All of these are fixed at construction, and only
 * distanceSq changes afterwards.
 */
package org.melmevik.polyplus.client.nameplate.render

import java.util.UUID

import net.minecraft.world.entity.Display

import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.nameplate.NameplateEquip

/**
 * A display-list-only nameplate pending for the extracted entity that registered it.
 *
 * [lines] is the tag composed for world rendering. [distanceSq] is the squared distance
 * set for the plate after it is created.
 */
class DisplayTagBinding(
    val wearer: UUID,
    val profileName: String,
    val equip: NameplateEquip,
    val nameLine: Int,
    val own: Boolean,
    val signals: PlayerSignalRecord,
    val lines: MutableList<Display.TextDisplay.CachedLine>
) {
    /**
     * Reads 0.0 until it is assigned.
     */
    var distanceSq = 0.0
}
