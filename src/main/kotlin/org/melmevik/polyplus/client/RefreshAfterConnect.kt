/*
 * Runs after a connection is made. It first asks the server for the local player's active
 * cosmetics, then re-syncs pet preferences and visible-player subscriptions, and reloads cosmetics
 * only when a player field is present. It ends by refreshing friends, groups, incoming sessions,
 * party and Discord link state.
 */
package org.melmevik.polyplus.client

import net.minecraft.class_310

import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.DiscordLink
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Requests the local player's active cosmetics and refreshes cosmetic and social state. */
internal fun refreshAfterConnect() {
    // The request carries a one-element array holding only the local player's UUID string, so only
    // that player's cosmetics are asked for.
    PolyConnection.sendPacket(
        ServerboundPacket.GetActiveCosmetics(userIds = arrayOf(ClientPlatform.localPlayerUuid().toString())),
    )
    CosmeticSync.syncPetPreferences()

    // Resubscribe to the cosmetics of the players currently in view.
    CosmeticSync.resubscribeVisiblePlayers()

    // refreshCosmetics is skipped while class_310.method_1551().field_1724 is null, so it runs
    // only once that field has been set.
    if (class_310.method_1551().field_1724 != null) {
        PolyPlusClient.refreshCosmetics()
    }

    FriendsRepository.refreshAll()
    GroupsRepository.refreshGroups()
    SessionsRepository.refreshIncoming()
    PartyRepository.refresh()
    DiscordLink.refresh()
}
