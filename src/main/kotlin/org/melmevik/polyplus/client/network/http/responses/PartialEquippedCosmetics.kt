package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A change to what the player wears: the cosmetic id for each slot it names, null to take it off; other slots stay. */
@Serializable
data class PartialEquippedCosmetics(val equipped: Map<BodySlot, Int?>)
