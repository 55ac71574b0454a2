/*
 * Declares every message the client can send, as a sealed hierarchy that PolyConnection.sendPacket
 * encodes with ServerboundPacket.serializer(). Each subclass's @SerialName becomes the
 * discriminator, and each field's @SerialName becomes its key. Some packets carry a Long id the
 * client makes up. Others name a String or plain id that the server handed out in a
 * ClientboundPacket.
 */
package org.melmevik.polyplus.client.network.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.PlayDestination
import org.melmevik.polyplus.client.network.http.responses.PlayReason
import org.melmevik.polyplus.client.network.http.responses.PlayResponse
import org.melmevik.polyplus.client.pets.PetPlay
import org.melmevik.polyplus.client.pets.PetPlaySerializer
import org.melmevik.polyplus.client.ping.PingKind
import org.melmevik.polyplus.client.ping.PingReply
import org.melmevik.polyplus.client.ping.PingTarget

/**
 * What the client sends on the backend's websocket: a JSON object whose `type` names the packet.
 * A client-made `request_id` comes back on the server's acknowledgement or error.
 */
@Serializable
sealed class ServerboundPacket {
    /**
     * user_ids is an Array, so it encodes as a JSON array of player strings. Per CosmeticsInfo,
     * the answer comes back as one packet per player.
     */
    @Serializable
    @SerialName("get_active_cosmetics")
    class GetActiveCosmetics(@SerialName("user_ids") val userIds: Array<String>) : ServerboundPacket()

    /**
     * Takes the same array of player ids as GetActiveCosmetics.
     */
    @Serializable
    @SerialName("unsubscribe_cosmetics")
    class UnsubscribeCosmetics(@SerialName("user_ids") val userIds: Array<String>) : ServerboundPacket()

    /**
     * play is written through PetPlaySerializer, the same serializer used to read
     * PlayerPetPreferencesChanged.
     */
    @Serializable
    @SerialName("set_pet_preferences")
    class SetPetPreferences(@Serializable(with = PetPlaySerializer::class) val play: PetPlay) : ServerboundPacket()

    /**
     * color is nullable but has no default, so every caller must pass it. ParticleColorSaved
     * echoes request_id back.
     */
    @Serializable
    @SerialName("set_particle_color")
    class SetParticleColor(val color: Int?, @SerialName("request_id") val requestId: Long? = null) : ServerboundPacket()

    /**
     * Every field is required here, including request_id, which CosmeticColorsSaved echoes back.
     */
    @Serializable
    @SerialName("set_cosmetic_colors")
    class SetCosmeticColors(
        @SerialName("cosmetic_id") val cosmeticId: Int,
        val colors: Map<String, Int>?,
        val active: Boolean,
        @SerialName("request_id") val requestId: Long,
    ) : ServerboundPacket()

    /**
     * anchor and request_id are optional. request_id has the same Long type as
     * PlayerEmoteStarted's.
     */
    @Serializable
    @SerialName("play_emote")
    class PlayEmote(
        @SerialName("emote_id") val emoteId: Int,
        val anchor: EmoteAnchor? = null,
        @SerialName("request_id") val requestId: Long? = null,
    ) : ServerboundPacket()

    /** Stops the player's emote; with an id and start time, only that play. */
    @Serializable
    @SerialName("stop_emote")
    class StopEmote(
        @SerialName("emote_id") val emoteId: Int? = null,
        @SerialName("start_time") val startTime: Long? = null,
    ) : ServerboundPacket()

    /**
     * Starts a duo ask with a client-made Long id. The server's shared emote packets then use
     * their own String request_id.
     */
    @Serializable
    @SerialName("shared_emote_request")
    class SharedEmoteRequest(
        @SerialName("emote_id") val emoteId: Int,
        val target: String,
        @SerialName("request_id") val requestId: Long,
    ) : ServerboundPacket()

    /**
     * request_id is the String from SharedEmoteRequested, and accept gives the answer.
     */
    @Serializable
    @SerialName("shared_emote_response")
    class SharedEmoteResponse(@SerialName("request_id") val requestId: String, val accept: Boolean) : ServerboundPacket()

    /**
     * Takes the String request id that the server sent, not the client's Long.
     */
    @Serializable
    @SerialName("shared_emote_cancel")
    class SharedEmoteCancel(@SerialName("request_id") val requestId: String) : ServerboundPacket()

    /**
     * Pairs the server's String request id with the anchor to play at.
     */
    @Serializable
    @SerialName("shared_emote_start")
    class SharedEmoteStart(@SerialName("request_id") val requestId: String, val anchor: EmoteAnchor) : ServerboundPacket()

    /**
     * Has no fields, unlike StopEmote, so it names no emote or start time.
     */
    @Serializable
    @SerialName("shared_emote_stop")
    data object SharedEmoteStop : ServerboundPacket()

    /** The local member's location, voice and scene, for the party. */
    @Serializable
    @SerialName("set_party_state")
    class SetPartyState(val state: MemberState) : ServerboundPacket()

    /**
     * id is chosen by the client and is the one that ClearPing and ReplyPing later name.
     */
    @Serializable
    @SerialName("send_ping")
    class SendPing(
        val id: String,
        val server: String,
        val dimension: String,
        val x: Double,
        val y: Double,
        val z: Double,
        val kind: PingKind,
        val target: PingTarget? = null,
        val label: String? = null,
    ) : ServerboundPacket()

    /**
     * Names the ping by its id alone.
     */
    @Serializable
    @SerialName("clear_ping")
    class ClearPing(val id: String) : ServerboundPacket()

    /**
     * owner is sent with id, matching the owner and id fields on PartyPingReply.
     */
    @Serializable
    @SerialName("reply_ping")
    class ReplyPing(val id: String, val owner: String, val reply: PingReply) : ServerboundPacket()

    /**
     * Only the destination is sent; the id the later packets use is not made here.
     */
    @Serializable
    @SerialName("start_play_together")
    class StartPlayTogether(val destination: PlayDestination) : ServerboundPacket()

    /**
     * id is the play-together id, the same field PlayTogetherStarted carries.
     */
    @Serializable
    @SerialName("cancel_play_together")
    class CancelPlayTogether(val id: String) : ServerboundPacket()

    /**
     * reason is optional, matching the optional reason on PlayTogetherUpdated.
     */
    @Serializable
    @SerialName("play_together_response")
    class PlayTogetherResponse(val id: String, val response: PlayResponse, val reason: PlayReason? = null) : ServerboundPacket()
}
