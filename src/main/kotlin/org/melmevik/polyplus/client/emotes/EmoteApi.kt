/*
 * Turns emote plays into server packets and reports their ends. Ownership is checked against
 * CosmeticCatalog first; the local player's plays go through the wheel overlay, and others go
 * through CosmeticService. Direct requests pass an EmotePlayGate ticket check and are recorded in
 * EmotePlays by request id, so cancellations, failures and server echoes of locally applied plays
 * can be settled. playRequests counts successful play sends and decides whether an automatic end
 * is still worth reporting.
 */
package org.melmevik.polyplus.client.emotes

import net.minecraft.class_310
import net.minecraft.class_742
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/** Starting, stopping and reporting emotes for players. */
object EmoteApi {
    /** Logger for emote diagnostics. */
    private val LOGGER: Logger = LogManager.getLogger("polyplus/emotes")

    /**
     * Counts only successful sends made through countPlay, meaning PlayEmote and SharedEmoteStart.
     * onEmoteEnded compares it with the count an EndedEmote carries.
     */
    private val playRequests = AtomicLong()

    /**
     * Plays an owned emote: through the wheel for the local player, otherwise by asking the server
     * directly. Returns false when the emote is not owned.
     */
    fun playOwnedEmote(player: class_742, emoteId: Int): Boolean {
        if (emoteId !in CosmeticCatalog.ownedEmoteIds()) return false
        // This is a reference-equality check against the client's current player, so only that
        // exact instance takes the wheel path.
        return if (player === class_310.method_1551().field_1724) {
            // The wheel path reports true without looking at any result from pick.
            EmoteWheelOverlay.pick(emoteId, true)
            true
        } else {
            // The overload checks ownership again and returns whether CosmeticService's play call
            // succeeded.
            playOwnedEmote(emoteId)
        }
    }

    fun playOwnedEmote(emoteId: Int): Boolean {
        if (emoteId !in CosmeticCatalog.ownedEmoteIds()) return false
        return CosmeticService.playEmote(emoteId).isSuccess
    }

    /**
     * This only stops the controller. Unlike stopNow, it neither takes nor reports an end.
     */
    fun stop(player: class_742) {
        (player as PlayerEmotesAccess).`polyplus$emoteController`().stop()
    }

    /** Stops [player]'s emote and reports its end at once. */
    internal fun stopNow(player: class_742) {
        val controller = (player as PlayerEmotesAccess).`polyplus$emoteController`()
        // takeEnd is read after stop. A null result means nothing is reported, and onEmoteEnded
        // still ignores players that are not local.
        controller.stop()
        controller.takeEnd()?.let { onEmoteEnded(player, it) }
    }

    /** Whether [player] is playing an emote with no partner. */
    internal fun playsSolo(player: class_742): Boolean =
        (player as PlayerEmotesAccess).`polyplus$emoteController`().playsSolo

    /** How many play requests have been sent successfully. */
    internal fun playRequestCount(): Long = playRequests.get()

    // Gates plays on tickets, so a cancelled play is not sent.
    private val gate = EmotePlayGate()

    /** A ticket for a play about to start. Cancelling it stops any send still waiting on it. */
    fun playTicket(): Long = gate.ticket()

    /** Whether [ticket]'s play should proceed. */
    internal fun playable(ticket: Long?): Boolean = gate.open(ticket)

    /** Cancels any queued play without touching plays already sent. */
    internal fun dropQueuedPlays() = gate.cancel {}

    // Plays sent to the server; a cancelled one is stopped with a StopEmote packet.
    private val plays = EmotePlays(
        { emoteId, startTime ->
            PolyConnection.sendPacket(ServerboundPacket.StopEmote(emoteId, startTime))
                .onFailure { LOGGER.warn("Failed to cancel emote {}", emoteId, it) }
                .isSuccess
        },
        CosmeticSync::dropLocalEmote,
    )

    /**
     * Sends [ServerboundPacket.PlayEmote], optionally addressed to a shared [anchor] for a duo.
     *
     * The request id is assigned here, at the point of sending, so the send and the record of that
     * send cannot come apart. The play runs under [ticket], checked at the moment of sending.
     * Returns a failed result when the send is stopped.
     */
    internal fun requestPlay(emoteId: Int, anchor: EmoteAnchor?, ticket: Long? = null): Result<Unit> =
        gate.send(ticket) {
            // The id is drawn inside the gated block, next to the send it belongs to, so
            // EmotePlays records exactly the id the packet carries.
            val requestId = CosmeticSync.nextRequestId()
            plays.send(requestId, emoteId) {
                // countPlay bumps playRequests only when this send succeeds.
                countPlay(ServerboundPacket.PlayEmote(emoteId, anchor, requestId))
            }
        } ?: Result.failure(PlayCancelled())

    /** The emote was cancelled before it was sent. */
    class PlayCancelled : IllegalStateException("The emote was cancelled before it was sent")

    /** Withdraws a play sent but unanswered. Returns whether there was one. */
    internal fun cancelSentPlay(): Boolean = gate.cancel { plays.cancel() }

    /** Settles the tracking of a play the server did not perform. */
    internal fun onPlayFailed(requestId: Long?) {
        // A failure without a request id cannot be matched to a tracked play, so it is ignored.
        if (requestId != null) plays.failed(requestId)
    }

    /** Drops every play still waiting for an answer. */
    internal fun forgetUnanswered() = plays.clear()

    /** Records a play this client predicted itself, so its server echo is not applied twice. */
    internal fun onLocalApplied(emoteId: Int, startTime: Long) = plays.applied(emoteId, startTime)

    /**
     * Whether an echo of [player]'s emote should be dropped because this client already applied it
     * itself. Only the local player's echoes are ever dropped.
     */
    internal fun skipsEcho(player: String, emoteId: Int, startTime: Long?, requestId: Long?): Boolean {
        // A player string that is not a valid UUID never causes an echo to be skipped.
        val uuid = runCatching { UUID.fromString(player) }.getOrNull() ?: return false
        if (uuid != ClientPlatform.localPlayerUuid()) return false
        return plays.skips(emoteId, startTime, requestId)
    }

    /** Tells the server that a local player's emote ended. A dev emote is only dropped locally. */
    internal fun onEmoteEnded(player: class_742, ended: EndedEmote) {
        // isLocal also accepts a LobbyAvatar marked local.
        if (!isLocal(player)) return
        if (ended.dev) {
            // No packet is sent for a dev emote.
            CosmeticSync.dropLocalDevEmote(ended.emoteId)
            return
        }
        // An automatic end without a start time is not reported once another play has been requested since.
        if (ended.startTime == null && ended.automatic && playRequests.get() != ended.playRequests) {
            return
        }
        // A failed send is only logged, not retried.
        PolyConnection.sendPacket(ServerboundPacket.StopEmote(ended.emoteId, ended.startTime))
            .onFailure { LOGGER.warn("Failed to tell the server the emote ended", it) }
    }

    /**
     * Counted like a play, but it bypasses the gate and EmotePlays, and its string id does not
     * come from nextRequestId.
     */
    internal fun requestSharedStart(requestId: String, anchor: EmoteAnchor): Result<Unit> =
        countPlay(ServerboundPacket.SharedEmoteStart(requestId, anchor))

    /** Sends [packet] and counts it as a play request when the send succeeds. */
    private fun countPlay(packet: ServerboundPacket): Result<Unit> =
        PolyConnection.sendPacket(packet).onSuccess { playRequests.incrementAndGet() }

    /**
     * The safe cast makes any player that is not a LobbyAvatar and not the client's current player
     * count as not local.
     */
    private fun isLocal(player: class_742): Boolean =
        player === class_310.method_1551().field_1724 || (player as? LobbyAvatar)?.isLocal == true
}
