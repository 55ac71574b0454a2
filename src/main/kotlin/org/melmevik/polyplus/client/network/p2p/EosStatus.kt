package org.melmevik.polyplus.client.network.p2p

/** Where the peer-to-peer (Epic Online Services) layer stands. */
sealed class EosStatus {
    data object Stopped : EosStatus()
    data object Starting : EosStatus()
    data object Ready : EosStatus()
    data class Failed(val reason: String) : EosStatus()
}
