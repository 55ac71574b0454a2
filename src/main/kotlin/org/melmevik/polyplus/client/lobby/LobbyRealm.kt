package org.melmevik.polyplus.client.lobby

/** The dimension a lobby is built from. */
enum class LobbyRealm {
	OVERWORLD,
	NETHER,
	END;

	companion object {
		/**
		 * The namespace is dropped and case ignored; unknown names give OVERWORLD.
		 */
		fun of(dimension: String): LobbyRealm = when (dimension.substringAfter(':').lowercase()) {
			"the_nether", "-1" -> NETHER
			"the_end", "1" -> END
			else -> OVERWORLD
		}
	}
}
