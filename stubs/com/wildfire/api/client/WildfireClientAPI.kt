// Stand-in for the Wildfire gender mod's client API (another mod, not served): the cache of each player's
// gender settings, by player id.
package com.wildfire.api.client

object WildfireClientAPI {
    private val cache = PlayerDataCache()

    @JvmStatic
    fun players(): PlayerDataCache = cache
}
