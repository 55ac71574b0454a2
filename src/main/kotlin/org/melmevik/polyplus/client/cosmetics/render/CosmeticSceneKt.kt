package org.melmevik.polyplus.client.cosmetics.render

import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * Scene key for a body slot; Tail shares the Backpack key.
 */
internal fun bodySlotName(slot: BodySlot): String = if (slot == BodySlot.Tail) BodySlot.Backpack.serializedName else slot.serializedName
