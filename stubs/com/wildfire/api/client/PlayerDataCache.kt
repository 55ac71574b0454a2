// Stand-in for the Wildfire gender mod's per-player settings cache (another mod, not served): an entry is
// made for a player the first time one is asked for, holding the id it was asked with, and dropped when
// invalidated, to be made again. The mod fills an entry from its sync server, which this machine lacks,
// so an entry keeps the mod's defaults.
package com.wildfire.api.client

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PlayerDataCache {
    private val entries = ConcurrentHashMap<UUID, PlayerData>()

    fun getOrCreate(player: UUID): PlayerData = entries.computeIfAbsent(player, ::PlayerData)

    fun get(player: UUID): PlayerData? = entries[player]

    fun invalidate(player: UUID) {
        entries.remove(player)
    }
}
