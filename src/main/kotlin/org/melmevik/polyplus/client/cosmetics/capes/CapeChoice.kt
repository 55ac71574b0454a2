package org.melmevik.polyplus.client.cosmetics.capes

/** A chosen cape: its provider and the cape id, if any. */
data class CapeChoice(val provider: CapeProvider, val id: String?)
