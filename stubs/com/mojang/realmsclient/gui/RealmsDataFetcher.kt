// Stand-in for the Realms client's data fetcher (host library, not rebuilt): the periodic tasks the
// Realms screen subscribes to (realm list, invite count, trial, online players, news).
package com.mojang.realmsclient.gui

import com.mojang.realmsclient.client.RealmsClient
import com.mojang.realmsclient.dto.RealmsNews
import com.mojang.realmsclient.dto.RealmsServer
import com.mojang.realmsclient.dto.RealmsServerPlayerLists
import com.mojang.realmsclient.gui.task.DataFetcher
import com.mojang.realmsclient.util.RealmsPersistence
import net.minecraft.util.Util

/**
 * Sets up the Realms screen's periodic fetches on one DataFetcher running on the non-critical IO
 * pool: realm list and trial check every 60 s, invite count and live stats every 10 s, news every
 * 5 minutes.
 */
class RealmsDataFetcher(client: RealmsClient) {
    @JvmField val dataFetcher = DataFetcher(Util.nonCriticalIoPool())
    @JvmField val serverListUpdateTask: DataFetcher.Task<ServerListData> =
        dataFetcher.createTask("server list", { ServerListData(client.listRealms().servers.orEmpty()) }, 60_000L)
    @JvmField val pendingInvitesTask: DataFetcher.Task<Int> = dataFetcher.createTask("pending invite count", { client.pendingInvitesCount() }, 10_000L)
    @JvmField val trialAvailabilityTask: DataFetcher.Task<Boolean> = dataFetcher.createTask("trial availablity", { client.trialAvailable() }, 60_000L)
    @JvmField val liveStatsTask: DataFetcher.Task<RealmsServerPlayerLists> = dataFetcher.createTask("live stats", { client.getLiveStats() }, 10_000L)
    @JvmField val newsTask: DataFetcher.Task<RealmsNews> = dataFetcher.createTask("news", { client.getNews() }, 300_000L)
    @JvmField val newsManager = RealmsNewsManager(RealmsPersistence())

    class ServerListData(private val serverList: List<RealmsServer>) {
        fun serverList(): List<RealmsServer> = serverList

        /** Intermediary name of [serverList]. */
        fun comp_1989(): List<RealmsServer> = serverList()
    }

    /** Intermediary names of the fields. */
    val field_39682: DataFetcher get() = dataFetcher
    val field_39683: DataFetcher.Task<ServerListData> get() = serverListUpdateTask
    val field_39685: DataFetcher.Task<Int> get() = pendingInvitesTask
    val field_39686: DataFetcher.Task<Boolean> get() = trialAvailabilityTask
    val field_52122: DataFetcher.Task<RealmsServerPlayerLists> get() = liveStatsTask
    val field_39687: DataFetcher.Task<RealmsNews> get() = newsTask
    val field_39688: RealmsNewsManager get() = newsManager
}
