package org.melmevik.polyplus.client.lobby

/** How much of each block entity is kept in a lobby level. */
enum class LobbyPrivacy(
	/** The block entity keys that are kept. */
	val kept: Set<String>,
) {
	/** A world of our own, where sign text is kept as well. */
	OWN_WORLD(setOf(
		"id", "x", "y", "z",
		"front_text", "back_text", "is_waxed",
		"patterns", "sherds",
		"blockState", "facing", "progress", "extending", "source",
	)),

	/** A server world, where sign text is dropped. */
	SERVER(setOf(
		"id", "x", "y", "z",
		"patterns", "sherds",
		"blockState", "facing", "progress", "extending", "source",
	)),
}
