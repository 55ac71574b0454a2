/*
 * Each incoming WebSocketMessage is dispatched by packet type to the cosmetic, color, bonus, pet,
 * duo-emote, catalog or emote handler that owns it. Most cases forward directly. A few add guards
 * or side effects, such as flagging departed assets when BonusState reports a change, and checking
 * emote starts and stops against local playback before CosmeticSync sees them. Packet types
 * without a branch fall to the else case and are dropped, and handle returns false on every path.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.UUID

import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.sets.BonusState
import org.melmevik.polyplus.client.cosmetics.sets.DiscoveredBonuses
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteState
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.pets.PetInteractions
import org.melmevik.polyplus.events.WebSocketMessage

/**
 * Routes each parsed [org.melmevik.polyplus.client.network.websocket.ClientboundPacket] to the matching handler.
 */
object CosmeticWebSocketHandler : EventHandler<WebSocketMessage>() {

    override fun handle(event: WebSocketMessage): Boolean {
        // The packet is bound once, so each branch gets it smart-cast to its own type.
        when (val packet = event.packet) {
            is ClientboundPacket.CosmeticsInfo -> CosmeticSync.handleCosmeticsInfo(packet)
            is ClientboundPacket.SubscriptionSnapshot -> CosmeticSync.handleSubscriptionSnapshot(packet)
            is ClientboundPacket.PlayerCosmeticEquipped -> CosmeticSync.handlePlayerCosmeticEquipped(packet)
            is ClientboundPacket.PlayerParticleColorChanged -> CosmeticSync.handleParticleColorChanged(packet)

            is ClientboundPacket.PlayerColorsChanged -> CosmeticColors.handle(packet)
            is ClientboundPacket.CosmeticColorsSaved -> CosmeticColors.handle(packet)
            is ClientboundPacket.ParticleColorSaved -> CosmeticColors.handle(packet)

            is ClientboundPacket.PlayerBonusesChanged -> {
                // assetsDeparted runs only when BonusState.handle returns true.
                if (BonusState.handle(packet)) CosmeticSync.assetsDeparted()
            }

            is ClientboundPacket.PlayerPetPreferencesChanged -> {
                // UUID.fromString throws IllegalArgumentException if player is not a valid UUID
                // string, so a malformed packet aborts this handler call.
                val uuid = UUID.fromString(packet.player)
                PetInteractions.setPetPlay(uuid, packet.play, CosmeticSync.parseUuids(packet.friends))
            }

            is ClientboundPacket.BonusDiscovered -> DiscoveredBonuses.handle(packet)

            // Duo emote requests and shared emotes
            is ClientboundPacket.SharedEmoteRequested -> DuoEmoteState.handle(packet)
            is ClientboundPacket.SharedEmoteRequestSent -> DuoEmoteState.handle(packet)
            is ClientboundPacket.SharedEmoteResolved -> DuoEmoteState.handle(packet)
            is ClientboundPacket.SharedEmoteStart -> CosmeticSync.handleSharedEmoteStart(packet)
            is ClientboundPacket.SharedEmoteStop -> CosmeticSync.handleSharedEmoteStop(packet)

            is ClientboundPacket.PlayerPresence -> {
                CosmeticSync.LOGGER.info("PolyPlus presence: {} is now {}", packet.player, if (packet.online) "online" else "offline")
                // The badge, when present, wins over the online flag: a false badge with online
                // true marks the player as not a PolyPlus user, while a null badge falls back to
                // online.
                CosmeticCatalog.setPolyPlusUser(UUID.fromString(packet.player), packet.badge ?: packet.online)
            }

            is ClientboundPacket.OwnershipUpdated -> CosmeticSync.handleOwnershipUpdated(packet)
            is ClientboundPacket.CatalogUpdated -> CosmeticCatalog.onCatalogUpdated()

            is ClientboundPacket.Error -> CosmeticSync.handleError(packet)

            is ClientboundPacket.PlayerEmoteStarted -> {
                // Skip echoes of emotes already played locally and starts that were already cancelled
                if (!EmoteApi.skipsEcho(packet.player, packet.emoteId, packet.startTime, packet.requestId)
                    && !CosmeticSync.ignoresCancelledStart(packet)
                ) {
                    // Duo state sees the solo start before CosmeticSync plays it, and this call
                    // passes packet.emote, which the EmotePlay branch below does not.
                    DuoEmoteState.handleSoloStart(packet)
                    CosmeticSync.handleEmotePlay(packet.player, packet.emoteId, packet.startTime, packet.emote)
                }
            }

            is ClientboundPacket.PlayerEmoteStopped -> {
                // Leave a local dev emote running
                if (!CosmeticSync.playsLocalDevEmote(packet.player)) {
                    // Duo state is updated before the emote itself stops; the EmoteStop branch
                    // below skips this duo step.
                    DuoEmoteState.handleSoloStop(packet.player)
                    CosmeticSync.handleEmoteStop(packet.player)
                }
            }
            is ClientboundPacket.EmotePlay -> CosmeticSync.handleEmotePlay(packet.player, packet.emoteId, packet.startTime)
            is ClientboundPacket.EmoteStop -> {
                // Same guard as PlayerEmoteStopped
                if (!CosmeticSync.playsLocalDevEmote(packet.player)) CosmeticSync.handleEmoteStop(packet.player)
            }

            else -> {}
        }
        return false
    }


    override fun getEventClass(): Class<WebSocketMessage> = WebSocketMessage::class.java

}
