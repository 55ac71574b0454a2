/*
 * Re-syncs client state after login: it requests the local player's active cosmetics and
 * resubscribes visible players, then refreshes friends, groups, incoming sessions and the party.
 * All steps run in order in one suspend call, with no per-step error guard.
 */
package org.melmevik.polyplus.client

import net.minecraft.class_310
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

internal suspend fun PolyPlusClient.refreshAfterLogin() {
    val localUuid = ClientPlatform.localPlayerUuid().toString()
    PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(localUuid))
    CosmeticSync.resubscribeVisiblePlayers()
    // The cosmetics refresh runs only when this field is non-null, while the social and party
    // refreshes below run either way.
    if (class_310.method_1551().field_1724 != null) {
        refreshCosmetics()
    }
    FriendsRepository.refreshAll()
    GroupsRepository.refreshGroups()
    SessionsRepository.refreshIncoming()
    PartyRepository.refresh()
}
