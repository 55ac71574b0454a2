package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.SnapshotMutationPolicy
import org.melmevik.polyplus.client.lobby.LobbyScene

/**
 * Treats two label lists as equivalent when they have the same size and each
 * pair of labels at the same index is [sameTag].
 */
internal object SameTags : SnapshotMutationPolicy<List<LobbyScene.Label>> {
    /**
     * Order matters: the same labels in another order count as a change. Two empty lists are
     * equivalent.
     */
    override fun equivalent(a: List<LobbyScene.Label>, b: List<LobbyScene.Label>): Boolean =
        a.size == b.size && a.indices.all { a[it] sameTag b[it] }
}
