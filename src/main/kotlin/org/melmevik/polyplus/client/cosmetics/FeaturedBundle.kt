package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.network.http.responses.BundleInfo

/**
 * A bundle with its items resolved to cosmetic and emote IDs.
 */
class FeaturedBundle(
    val info: BundleInfo,
    val cosmetics: List<Int>,
    val emotes: List<Int>,
)
