/*
 * Dispatches each websocket message by packet subtype, mostly straight to a CosmeticSync handler,
 * while presence packets are logged and recorded in CosmeticCatalog instead. PlayerEmoteStarted
 * and EmotePlay both go to handleEmotePlay, and PlayerEmoteStopped and EmoteStop both go to
 * handleEmoteStop, so the two forms of each emote packet have the same effect.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.UUID

import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.events.WebSocketMessage

/** Routes the websocket packets that drive cosmetics. */
internal class CosmeticPacketHandler : EventHandler<WebSocketMessage>() {
    override fun getEventClass(): Class<WebSocketMessage> = WebSocketMessage::class.java

    override fun handle(event: WebSocketMessage): Boolean {
        // Subtypes not listed fall to else and do nothing.
        when (val packet = event.packet) {
            is ClientboundPacket.CosmeticsInfo -> CosmeticSync.handleCosmeticsInfo(packet)
            is ClientboundPacket.SubscriptionSnapshot -> CosmeticSync.handleSubscriptionSnapshot(packet)
            is ClientboundPacket.PlayerCosmeticEquipped -> CosmeticSync.handlePlayerCosmeticEquipped(packet)
            is ClientboundPacket.PlayerParticleColorChanged -> CosmeticSync.handleParticleColorChanged(packet)
            is ClientboundPacket.PlayerPresence -> {
                // The placeholders are filled with the player string and the word online or
                // offline.
                CosmeticSync.LOGGER.info(
                    "PolyPlus presence: {} is now {}",
                    packet.player,
                    if (packet.online) "online" else "offline"
                )
                // UUID.fromString throws IllegalArgumentException if the player string is not a
                // valid UUID.
                CosmeticCatalog.setPolyPlusUser(UUID.fromString(packet.player), packet.online)
            }
            is ClientboundPacket.OwnershipUpdated -> CosmeticSync.handleOwnershipUpdated(packet)
            is ClientboundPacket.Error -> CosmeticSync.handleError(packet)
            is ClientboundPacket.PlayerEmoteStarted -> CosmeticSync.handleEmotePlay(packet.player, packet.emoteId)
            is ClientboundPacket.PlayerEmoteStopped -> CosmeticSync.handleEmoteStop(packet.player)
            is ClientboundPacket.EmotePlay -> CosmeticSync.handleEmotePlay(packet.player, packet.emoteId)
            is ClientboundPacket.EmoteStop -> CosmeticSync.handleEmoteStop(packet.player)
            else -> Unit
        }
        return false
    }
}
