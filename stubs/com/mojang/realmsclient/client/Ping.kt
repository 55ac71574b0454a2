// Stand-in for the Realms client's region pinger (host library, not rebuilt). The Realms regions
// are Mojang's servers, which this machine can't reach: no region answers.
package com.mojang.realmsclient.client

import com.mojang.realmsclient.dto.RegionPingResult

object Ping {
    @JvmStatic
    fun pingAllRegions(): List<RegionPingResult> = emptyList()

    /** Intermediary name of [pingAllRegions]. */
    @JvmStatic
    fun method_20981(): List<RegionPingResult> = pingAllRegions()
}
