// Stand-in for the Realms client's online players by realm (host library, not rebuilt).
package com.mojang.realmsclient.dto

import com.mojang.authlib.yggdrasil.ProfileResult

class RealmsServerPlayerLists(private val servers: Map<Long, List<ProfileResult>> = emptyMap()) {
    /** The players online in the realm [realmId], or null when the realm sent no list. */
    fun getProfileResultsFor(realmId: Long): List<ProfileResult>? = servers[realmId]

    /** Intermediary name of [getProfileResultsFor]. */
    fun method_60863(realmId: Long): List<ProfileResult>? = getProfileResultsFor(realmId)
}
