package org.melmevik.polyplus.client.featured

import kotlinx.serialization.Serializable

/** A server the backend features in the multiplayer lists; [featured] is its sponsored campaign, if any. */
@Serializable
data class FeaturedServer(
    val id: String,
    val name: String,
    val address: String,
    val featured: FeaturedCampaign? = null,
)

/**
 * A sponsored campaign for a featured server: the card's texts and image, where it may be dismissed,
 * and the time it runs (epoch milliseconds; null means open-ended).
 */
@Serializable
data class FeaturedCampaign(
    val campaignId: String,
    val title: String,
    val description: String = "",
    val ctaLabel: String = "Join",
    val imageUrl: String? = null,
    val dismissibleInMainMenu: Boolean = true,
    val dismissibleInServerList: Boolean = true,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
) {
    fun runsAt(now: Long): Boolean = (startsAt == null || now >= startsAt) && (endsAt == null || now < endsAt)
}

/**
 * The featured servers as loaded, with what the player dismissed: [sponsoredServers] are those
 * whose campaign runs at a time, [featuredServers] the others; dismissed ones are left out.
 */
class FeaturedServersSnapshot(
    val servers: List<FeaturedServer> = emptyList(),
    val dismissedAddresses: Set<String> = emptySet(),
    val dismissedCampaigns: Set<String> = emptySet(),
    val dismissedInMainMenu: Set<String> = emptySet(),
) {
    private fun shown(server: FeaturedServer) = normalizeServerAddress(server.address) !in dismissedAddresses

    fun featuredServers(now: Long): List<FeaturedServer> =
        servers.filter { shown(it) && it.featured?.runsAt(now) != true }

    fun sponsoredServers(now: Long): List<FeaturedServer> =
        servers.filter { shown(it) && it.featured?.let { c -> c.runsAt(now) && c.campaignId !in dismissedCampaigns } == true }
}

/**
 * One spelling for every way of writing the same server address: trimmed, lower case, without a
 * trailing dot on the host and without the default port 25565.
 */
fun normalizeServerAddress(address: String): String {
    val trimmed = address.trim().lowercase()
    val host = trimmed.removeSuffix(":$DEFAULT_PORT")
    return host.removeSuffix(".")
}

private const val DEFAULT_PORT = 25565
