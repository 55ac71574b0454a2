package org.melmevik.polyplus.client.cosmetics.moments

import java.util.UUID

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/** An equipped cosmetic to apply, and how to animate it. */
class MomentPlay(
    val moment: Moment,
    //The player this cosmetic belongs to.
    val wearer: UUID,
    val slot: BodySlot,
    val cosmeticId: Int,
    //The style they equipped it in.
    val colorway: String?,
    //Their custom colours for it, if any.
    val customColors: Map<String, Int>?,
    val detached: Boolean,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val sequence: Int,
)
