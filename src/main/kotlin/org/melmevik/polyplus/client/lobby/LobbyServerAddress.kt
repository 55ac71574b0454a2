package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_44659182

/**
 * Parses and checks server addresses with the game's [C_44659182].
 */
object LobbyServerAddress {

    fun parseString(address: String): C_44659182 = C_44659182.m_16211887(address)

    /**
     * Only blank text and text containing a space are rejected here.
     */
    fun isValidAddress(address: String): Boolean =
        address.isNotBlank() && ' ' !in address
}
