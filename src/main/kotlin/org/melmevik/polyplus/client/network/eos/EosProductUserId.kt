package org.melmevik.polyplus.client.network.eos

/** An EOS product user id as the project passes it around: its string form. */
data class EosProductUserId(val raw: String) {
    override fun toString(): String = raw
}
