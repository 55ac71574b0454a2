/*
 * Declares every message the server can push, as one sealed hierarchy that kotlinx.serialization
 * decodes polymorphically. The discriminator value picks the subclass by its @SerialName, and then
 * each field is read under its own @SerialName key. PolyConnection.dispatch decodes each text
 * frame against this hierarchy first. When that throws, it tries PartySocketEvent, so a party
 * frame does not have to be listed here. A field with a default may be missing from the JSON, but
 * a missing field without one fails the whole frame. Request ids appear as Long, Int or String
 * depending on the packet.
 */
package org.melmevik.polyplus.client.network.websocket

import org.melmevik.polyplus.client.pets.PetPlay
import org.melmevik.polyplus.client.pets.PetPlaySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.EmoteDefinition
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.HostedJoinResult
import org.melmevik.polyplus.client.network.http.responses.PlayDestination
import org.melmevik.polyplus.client.network.http.responses.PlayEndReason
import org.melmevik.polyplus.client.network.http.responses.PlayReason
import org.melmevik.polyplus.client.network.http.responses.PlayResponse
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.network.http.responses.SharedEmote
import org.melmevik.polyplus.client.network.http.responses.SharedEmoteResult
import org.melmevik.polyplus.client.ping.PingKind
import org.melmevik.polyplus.client.ping.PingReply
import org.melmevik.polyplus.client.ping.PingTarget

/**
 * What the backend's websocket sends: a JSON object whose `type` names the packet. Each one is
 * posted as a [org.melmevik.polyplus.events.WebSocketMessage]; players are UUID strings.
 */
@Serializable
sealed class ClientboundPacket {
    /** A refused request; [requestId] names the client's request when it had one. */
    @Serializable
    @SerialName("error")
    class Error(val code: String, val message: String = "", @SerialName("request_id") val requestId: Long? = null) : ClientboundPacket()

    /**
     * Only player and emote_id are required. A frame without start_time, request_id, anchor or
     * emote decodes with those as null. request_id is a Long, the same type PlayEmote sends.
     */
    @Serializable
    @SerialName("player_emote_started")
    class PlayerEmoteStarted(
        val player: String,
        @SerialName("emote_id") val emoteId: Int,
        @SerialName("start_time") val startTime: Long? = null,
        @SerialName("request_id") val requestId: Long? = null,
        val anchor: EmoteAnchor? = null,
        val emote: EmoteDefinition? = null,
    ) : ClientboundPacket()

    /**
     * Names only the player, with no emote id or start time.
     */
    @Serializable
    @SerialName("player_emote_stopped")
    class PlayerEmoteStopped(val player: String) : ClientboundPacket()

    /**
     * A leaner form than PlayerEmoteStarted, with no anchor, definition or request id. start_time
     * may still be absent and then reads as null.
     */
    @Serializable
    @SerialName("emote_play")
    class EmotePlay(val player: String, @SerialName("emote_id") val emoteId: Int, @SerialName("start_time") val startTime: Long? = null) : ClientboundPacket()

    /**
     * Like PlayerEmoteStopped, it carries only the player.
     */
    @Serializable
    @SerialName("emote_stop")
    class EmoteStop(val player: String) : ClientboundPacket()

    /** Another player asks this one for a duo emote. */
    @Serializable
    @SerialName("shared_emote_requested")
    class SharedEmoteRequested(
        @SerialName("request_id") val requestId: String,
        val from: String,
        @SerialName("emote_id") val emoteId: Int,
        @SerialName("expires_at") val expiresAt: Long,
        val emote: EmoteDefinition? = null,
    ) : ClientboundPacket()

    /** The server took this player's duo ask to [target]. */
    @Serializable
    @SerialName("shared_emote_request_sent")
    class SharedEmoteRequestSent(
        @SerialName("request_id") val requestId: String,
        val target: String,
        @SerialName("emote_id") val emoteId: Int,
        @SerialName("expires_at") val expiresAt: Long,
        val emote: EmoteDefinition? = null,
    ) : ClientboundPacket()

    /**
     * request_id is the String id given by SharedEmoteRequested or SharedEmoteRequestSent, not a
     * client-made number.
     */
    @Serializable
    @SerialName("shared_emote_resolved")
    class SharedEmoteResolved(@SerialName("request_id") val requestId: String, val result: SharedEmoteResult) : ClientboundPacket()

    /**
     * Unlike the single-player emote packets, anchor and start_time are required here, so a frame
     * missing either one fails to decode.
     */
    @Serializable
    @SerialName("shared_emote_start")
    class SharedEmoteStart(
        @SerialName("emote_id") val emoteId: Int,
        val players: List<String>,
        val anchor: EmoteAnchor,
        @SerialName("start_time") val startTime: Long,
        val emote: EmoteDefinition? = null,
    ) : ClientboundPacket() {
        /**
         * Builds a SharedEmote from the id, players, anchor and start time. The optional emote
         * definition is not passed on, so a caller that needs it must read emote from the packet
         * itself.
         */
        fun toSharedEmote() = SharedEmote(emoteId, players, anchor, startTime)
    }

    /**
     * Names the players whose duo emote stops, as a list rather than a single player.
     */
    @Serializable
    @SerialName("shared_emote_stop")
    class SharedEmoteStop(val players: List<String>) : ClientboundPacket()

    /**
     * colors reads as null whether the field is absent or explicitly null, and the packet does not
     * tell the two apart.
     */
    @Serializable
    @SerialName("player_colors_changed")
    class PlayerColorsChanged(val player: String, @SerialName("cosmetic_id") val cosmeticId: Int, val colors: Map<String, Int>? = null) : ClientboundPacket()

    /**
     * The answer to SetCosmeticColors. request_id echoes that packet's Long id. active is
     * required, while colors may be null.
     */
    @Serializable
    @SerialName("cosmetic_colors_saved")
    class CosmeticColorsSaved(
        @SerialName("request_id") val requestId: Long,
        @SerialName("cosmetic_id") val cosmeticId: Int,
        val colors: Map<String, Int>? = null,
        val active: Boolean,
    ) : ClientboundPacket()

    /**
     * Carries no colour, only the Long id of the SetParticleColor it answers.
     */
    @Serializable
    @SerialName("particle_color_saved")
    class ParticleColorSaved(@SerialName("request_id") val requestId: Long) : ClientboundPacket()

    /** [player]'s active set bonuses are now [bonuses]. */
    @Serializable
    @SerialName("player_bonuses_changed")
    class PlayerBonusesChanged(val player: String, val bonuses: List<BonusRef> = emptyList()) : ClientboundPacket()

    /**
     * cosmetic_ids defaults to an empty list when absent, so callers can iterate it without a null
     * check.
     */
    @Serializable
    @SerialName("bonus_discovered")
    class BonusDiscovered(
        @SerialName("bonus_id") val bonusId: Int,
        val name: String,
        @SerialName("cosmetic_ids") val cosmeticIds: List<Int> = emptyList(),
    ) : ClientboundPacket()

    /**
     * play is read through PetPlaySerializer rather than PetPlay's own form. friends defaults to
     * an empty list when the field is missing.
     */
    @Serializable
    @SerialName("player_pet_preferences_changed")
    class PlayerPetPreferencesChanged(
        val player: String,
        @Serializable(with = PetPlaySerializer::class) val play: PetPlay,
        val friends: List<String> = emptyList(),
    ) : ClientboundPacket()

    /**
     * Has no fields, so the whole frame is the discriminator. Being an object, every decode yields
     * the same instance.
     */
    @Serializable
    @SerialName("catalog_updated")
    data object CatalogUpdated : ClientboundPacket()

    /**
     * status falls back to PlayerStatus.Unknown when absent. badge stays null when absent, which
     * keeps it distinct from an explicit false.
     */
    @Serializable
    @SerialName("player_presence")
    class PlayerPresence(val player: String, val online: Boolean, val status: PlayerStatus = PlayerStatus.Unknown, val badge: Boolean? = null) : ClientboundPacket()

    /**
     * request_id is an Int here. status is a plain string rather than an enum, so any value the
     * server sends decodes.
     */
    @Serializable
    @SerialName("friend_request_updated")
    class FriendRequestUpdated(@SerialName("request_id") val requestId: Int, val status: String) : ClientboundPacket()

    /** A party member's ping, for members on the same [server]. */
    @Serializable
    @SerialName("party_ping")
    class PartyPing(
        val id: String,
        val from: String,
        val server: String,
        val dimension: String,
        val x: Double,
        val y: Double,
        val z: Double,
        val kind: PingKind,
        val target: PingTarget? = null,
        val label: String? = null,
        @SerialName("sent_at") val sentAt: Long,
    ) : ClientboundPacket()

    /**
     * Identified by the ping id and its sender, the same id and from fields as the PartyPing.
     */
    @Serializable
    @SerialName("party_ping_cleared")
    class PartyPingCleared(val id: String, val from: String) : ClientboundPacket()

    /**
     * owner and from are both player strings sent alongside the ping id. reply is a PingReply.
     */
    @Serializable
    @SerialName("party_ping_reply")
    class PartyPingReply(val id: String, val from: String, val owner: String, val reply: PingReply) : ClientboundPacket()

    /** A player asks to join the world this client hosts. */
    @Serializable
    @SerialName("hosted_join_requested")
    class HostedJoinRequested(
        @SerialName("request_id") val requestId: String,
        @SerialName("session_id") val sessionId: String,
        val player: String,
        @SerialName("expires_at") val expiresAt: String,
    ) : ClientboundPacket()

    /**
     * Unlike HostedJoinRequested, this has no player field. expires_at is a String here, while the
     * shared emote packets use a Long.
     */
    @Serializable
    @SerialName("hosted_join_request_sent")
    class HostedJoinRequestSent(
        @SerialName("request_id") val requestId: String,
        @SerialName("session_id") val sessionId: String,
        @SerialName("expires_at") val expiresAt: String,
    ) : ClientboundPacket()

    /**
     * invite_id is an optional Int, the same type as SessionInviteReceived's invite_id.
     */
    @Serializable
    @SerialName("hosted_join_resolved")
    class HostedJoinResolved(
        @SerialName("request_id") val requestId: String,
        @SerialName("session_id") val sessionId: String,
        val result: HostedJoinResult,
        @SerialName("invite_id") val inviteId: Int? = null,
    ) : ClientboundPacket()

    /**
     * starts_at is a String, and session_id may be absent.
     */
    @Serializable
    @SerialName("play_together_started")
    class PlayTogetherStarted(
        val id: String,
        @SerialName("party_id") val partyId: String,
        val leader: String,
        val destination: PlayDestination,
        @SerialName("starts_at") val startsAt: String,
        @SerialName("session_id") val sessionId: String? = null,
    ) : ClientboundPacket()

    /**
     * One member's response within play-together id. reason and session_id may be absent and then
     * read as null.
     */
    @Serializable
    @SerialName("play_together_updated")
    class PlayTogetherUpdated(
        val id: String,
        val player: String,
        val response: PlayResponse,
        val reason: PlayReason? = null,
        @SerialName("session_id") val sessionId: String? = null,
    ) : ClientboundPacket()

    /**
     * reason is required, so an ended frame without it fails to decode.
     */
    @Serializable
    @SerialName("play_together_ended")
    class PlayTogetherEnded(val id: String, val reason: PlayEndReason) : ClientboundPacket()

    /**
     * Both fields are required. invite_id is numeric and session_id is a string.
     */
    @Serializable
    @SerialName("session_invite_received")
    class SessionInviteReceived(@SerialName("invite_id") val inviteId: Int, @SerialName("session_id") val sessionId: String) : ClientboundPacket()

    /** A new message in the conversation [groupId]. */
    @Serializable
    @SerialName("group_message_received")
    class GroupMessageReceived(@SerialName("group_id") val groupId: Int, val message: GroupMessage) : ClientboundPacket()

    /** A message of the conversation [groupId] was edited: [message] is its new form. */
    @Serializable
    @SerialName("group_message_edited")
    class GroupMessageEdited(@SerialName("group_id") val groupId: Int, val message: GroupMessage) : ClientboundPacket()

    /**
     * Names the deleted message by group and a Long message id only, without the message body that
     * edits carry.
     */
    @Serializable
    @SerialName("group_message_deleted")
    class GroupMessageDeleted(@SerialName("group_id") val groupId: Int, @SerialName("message_id") val messageId: Long) : ClientboundPacket()

    /**
     * What [player] wears (the answer to GetActiveCosmetics, one per player asked about): with the colours worn on each
     * cosmetic (by id), and for the account's own its saved palettes and the cosmetics it wears them on.
     */
    @Serializable
    @SerialName("cosmetics_info")
    class CosmeticsInfo(
        val player: String,
        val equipped: Map<BodySlot, Int> = emptyMap(),
        @SerialName("particle_color") val particleColor: Int? = null,
        val colors: Map<String, Map<String, Int>> = emptyMap(),
        @SerialName("saved_colors") val savedColors: Map<String, Map<String, Int>>? = null,
        @SerialName("saved_active") val savedActive: List<Int>? = null,
    ) : ClientboundPacket()

    /** What each of several players wears, at once. */
    @Serializable
    @SerialName("subscription_snapshot")
    class SubscriptionSnapshot(val players: List<CosmeticsInfo> = emptyList()) : ClientboundPacket()

    /** [player] put [cosmeticId] on in [slot], or took it off (null). */
    @Serializable
    @SerialName("player_cosmetic_equipped")
    class PlayerCosmeticEquipped(val player: String, val slot: BodySlot, @SerialName("cosmetic_id") val cosmeticId: Int? = null) : ClientboundPacket()

    /**
     * color reads as null whether it is absent or explicitly null.
     */
    @Serializable
    @SerialName("player_particle_color_changed")
    class PlayerParticleColorChanged(val player: String, val color: Int? = null) : ClientboundPacket()

    /** The account's cosmetics changed (a purchase, a gift, a reward). */
    @Serializable
    @SerialName("ownership_updated")
    data object OwnershipUpdated : ClientboundPacket()
}
