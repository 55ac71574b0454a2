package org.melmevik.polyplus.client.network.p2p

/**
 * Whether a peer-to-peer join is under way: while one is, the vanilla connect screen stays
 * (ConnectionRoutes), and any other connect clears it (MixinConnectScreen). A join would mark it when
 * the P2P layer starts one; without the EOS SDK ([P2PSessionManager]) none starts, so it stays clear.
 */
object P2PConnectionContext {
    @Volatile
    private var pendingJoin = false

    @JvmStatic
    fun hasPendingJoin(): Boolean = pendingJoin

    @JvmStatic
    fun clearPendingJoin() {
        pendingJoin = false
    }
}
