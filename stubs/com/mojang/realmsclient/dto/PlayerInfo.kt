// Stand-in for the Realms client's player entry of a realm (host library, not rebuilt).
package com.mojang.realmsclient.dto

import java.util.UUID

class PlayerInfo(@JvmField var name: String = "", @JvmField var uuid: UUID = UUID(0L, 0L)) {
    @JvmField var operator = false
    @JvmField var accepted = false
    @JvmField var online = false

    fun getOnline(): Boolean = online

    /** Intermediary name of [getOnline]. */
    fun method_25051(): Boolean = getOnline()
}
