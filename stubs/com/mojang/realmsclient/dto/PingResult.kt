// Stand-in for the Realms client's ping report (host library, not rebuilt): region pings and the
// realms they are for.
package com.mojang.realmsclient.dto

class PingResult {
    @JvmField var pingResults: List<RegionPingResult> = emptyList()
    @JvmField var realmIds: List<Long> = emptyList()

    /** Intermediary names of [pingResults] and [realmIds]. */
    var field_22588: List<RegionPingResult>
        get() = pingResults
        set(value) { pingResults = value }
    var field_22589: List<Long>
        get() = realmIds
        set(value) { realmIds = value }
}
