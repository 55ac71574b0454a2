package org.melmevik.polyplus.client.network.p2p

/**
 * Whether a peer-to-peer join is under way: while one is, the vanilla connect screen stays
 * (ConnectionRoutes), and any other connect clears it (MixinConnectScreen). [P2PSessionManager] marks
 * it as the game connects to a hosted world.
 */
object P2PConnectionContext {
    @Volatile
    private var pendingJoin = false

    @JvmStatic
    fun hasPendingJoin(): Boolean = pendingJoin

    @JvmStatic
    fun markPendingJoin() {
        pendingJoin = true
    }

    @JvmStatic
    fun clearPendingJoin() {
        pendingJoin = false
    }
}
