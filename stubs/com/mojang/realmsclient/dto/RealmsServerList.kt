// Stand-in for the Realms client's list of the account's realms (host library, not rebuilt).
package com.mojang.realmsclient.dto

class RealmsServerList(@JvmField val servers: List<RealmsServer>?) {
    /** Intermediary name of [servers]. */
    val field_22622: List<RealmsServer>? get() = servers
}
