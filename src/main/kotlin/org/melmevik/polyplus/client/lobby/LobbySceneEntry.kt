/*
 * A serializable record of one captured lobby scene. Its stored origin, manual, dimension and
 * profile strings are turned into a realm, a scoring profile and origin flags on each read.
 */
package org.melmevik.polyplus.client.lobby

import kotlinx.serialization.Serializable

@Serializable
data class LobbySceneEntry(
    val id: String,
    val file: String,
    val world: String,
    val label: String,
    val biome: String,
    val clock: Long,
    val score: Double,
    val capturedAt: Long,
    val bytes: Long,
    val x: Int, val z: Int,
    val dataVersion: Int,
    val origin: String,
    val packs: List<LobbyScenePack> = emptyList(),
    val gameVersion: String = "",
    val points: Int? = null,
    val manual: Boolean = false,
    val profile: String = "outdoor",
    val renamed: Boolean = false,
    val y: Int? = null,
    val dimension: String = "",
    val favourite: Boolean = false,
    val worldName: String = ""
) {
    val realm: LobbyRealm get() = LobbyRealm.of(dimension)
    val bundled: Boolean get() = origin == ORIGIN_BUNDLED
    /**
     * An entry is automatic only when it is not manual and its origin is neither bundled nor
     * party, so "world" or "server" origins with manual false count.
     */
    val automatic: Boolean get() = !manual && !bundled && origin != ORIGIN_PARTY
    /**
     * Recomputed from the profile string on every access rather than stored.
     */
    val setting: LobbySceneScore.Profile get() = LobbySceneScore.Profile.of(profile)

    companion object {
        const val ORIGIN_WORLD = "world"
        const val ORIGIN_SERVER = "server"
        const val ORIGIN_BUNDLED = "bundled"
        const val ORIGIN_PARTY = "party"
        const val PARTY_PREFIX = "party:"
    }
}
