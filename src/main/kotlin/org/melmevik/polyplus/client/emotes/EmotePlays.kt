/*
 * Follows each outgoing emote launch through its handshake: send() queues it by request id,
 * skips() resolves the ack into either the acked start or a withdrawal, and cancel() marks pending
 * launches and stops the acked one through the stop callback. Withdrawn starts go to drop and to a
 * bounded list, so a skip carrying only a start time can still be recognised.
 */
package org.melmevik.polyplus.client.emotes

import java.util.UUID
import org.melmevik.polyplus.client.network.http.responses.SharedEmote

/**
 * One player's own outgoing-emote state — every emote this client started — folded into one type so how they affect each other is stated in one
 * place: `synchronized` on this object serializes the handshake callbacks (sent → ack → skip …).
 *
 * A play is followed by the request id its packet carried and the `startTime` the ack assigned it, so the ack and the skip land on
 * whatever they belong to even when several are in flight at once.
 */
internal class EmotePlays(
    /**
     * Asks to stop the emote started at [startTime]; returns whether the request went out.
     * Called under this object's lock and must not call back into it.
     */
    private val stop: (emoteId: Int, startTime: Long?) -> Boolean,
    /** Told which launch was withdrawn, so its caller can forget it. */
    private val drop: (emoteId: Int, startTime: Long) -> Unit,
) {
    private class Sent(
        val requestId: Long,
        val emoteId: Int,
    ) {
        /** Stopped before the ack arrived: the play is withdrawn when the ack does arrive. */
        var cancelled = false
    }

    /**
     * Data-class equality lets acked, applied and skipped entries be compared by value.
     */
    private data class Start(
        val emoteId: Int,
        val startTime: Long,
    )

    private val sent = ArrayList<Sent>()
    /**
     * Only the latest ack is held, and started() overwrites it, possibly with null.
     */
    private var acked: Start? = null

    /** The launch the local client has itself played; a start matching it is not kept as [acked]. */
    private var applied: Start? = null

    /** Withdrawn starts, so a later skip reported by start time alone can be matched against them. */
    private val skipped = ArrayList<Start>()

    /** Records a launch packet before it is sent, so the ack has somewhere to land. */
    @Synchronized
    fun sent(requestId: Long, emoteId: Int) {
        sent += Sent(requestId, emoteId)
        // Beyond 32 pending launches the oldest are discarded, so their acks later match nothing.
        trim(sent)
    }

    /** [sent] plus forgetting the play again when [send] fails or throws. */
    fun send(
        requestId: Long,
        emoteId: Int,
        send: () -> Result<Unit>,
    ): Result<Unit> {
        sent(requestId, emoteId)
        // A thrown exception counts as a failure too, and either way the entry is removed so it
        // never waits for an ack.
        return runCatching { send().getOrThrow() }.onFailure { failed(requestId) }
    }

    /**
     * Stops every launch that has played: the acked start (retracting it) and any still unanswered (withdrawing it when its ack
     * comes). Returns true iff something was stopped.
     */
    @Synchronized
    fun cancel(): Boolean {
        var cancelled = false
        // Marking instead of removing keeps the entry, so its ack is still matched in skips() and
        // withdrawn then.
        for (play in sent) {
            if (!play.cancelled) {
                play.cancelled = true
                cancelled = true
            }
        }
        val waiting = acked ?: return cancelled
        // A stop that did not go out leaves acked set, so a later cancel() can retry it, and the
        // result then reflects only the pending marks.
        if (!stop(waiting.emoteId, waiting.startTime)) return cancelled
        acked = null
        withdraw(waiting)
        return true
    }

    /** Forgets a launch whose packet never went out. */
    @Synchronized
    fun failed(requestId: Long) {
        sent.removeIf { it.requestId == requestId }
    }

    /**
     * Matches a skipped launch by [requestId], or, without one, by start time against the withdrawn starts. A cancelled play is
     * stopped and withdrawn; otherwise its start is recorded as acked. Returns true iff the skip belonged to a withdrawn launch.
     */
    @Synchronized
    fun skips(
        emoteId: Int,
        startTime: Long?,
        requestId: Long?,
    ): Boolean {
        // Without a request id only a withdrawn start matches, and removing it means the same skip
        // is reported once.
        if (requestId == null) {
            if (startTime == null) return false
            return skipped.remove(Start(emoteId, startTime))
        }
        val play = sent.firstOrNull { it.requestId == requestId } ?: return false
        sent.remove(play)
        if (!play.cancelled) {
            if (startTime != null) started(Start(emoteId, startTime))
            return false
        }
        // A failed stop leaves the launch running, so it is kept as acked, like an uncancelled
        // one.
        if (!stop(emoteId, startTime)) {
            if (startTime != null) started(Start(emoteId, startTime))
            return false
        }
        if (startTime != null) withdraw(Start(emoteId, startTime))
        return true
    }

    /** Records the launch the local client has played; it is no longer pending as acked. */
    @Synchronized
    fun applied(
        emoteId: Int,
        startTime: Long,
    ) {
        val start = Start(emoteId, startTime)
        // Example: after an ack sets acked to Start(3, 100), applying (3, 100) clears it, so
        // cancel() then has no acked start to stop.
        if (acked == start) acked = null
        applied = start
    }

    /** Drops all tracked state. */
    @Synchronized
    fun clear() {
        sent.clear()
        acked = null
        applied = null
        skipped.clear()
    }

    private fun started(start: Start) {
        acked = start.takeIf { it != applied }
    }

    private fun withdraw(start: Start) {
        drop(start.emoteId, start.startTime)
        skipped += start
        trim(skipped)
    }

    private fun trim(list: MutableList<*>) {
        // Both lists are appended at the end, so index 0 is always the oldest entry.
        while (list.size > MAX_TRACKED) list.removeAt(0)
    }

    private companion object {
        /** Caps the backlogs; exceeding it discards the oldest entries. */
        const val MAX_TRACKED = 32
    }
}

/*
 * Filters snapshots of shared sessions and active emote plays so that nothing tied to a configured
 * dev player survives, matching players by UUID string or case-insensitive name. endsDevPlayback
 * then decides when a dev playback stops.
 */

/**
 * A player only counts as the dev player when its string parses as a UUID equal to devPlayer, so a
 * plain name such as "Steve" never matches.
 */
internal fun snapshotSkips(player: String, devPlayer: UUID?): Boolean =
  devPlayer != null && runCatching { UUID.fromString(player) }.getOrNull() == devPlayer

/** With a dev player set, drops sessions reported by that player or naming it among their players. */
internal fun snapshotSessions(
  sessions: Map<String, SharedEmote>,
  devPlayer: UUID?,
): Map<String, SharedEmote> =
  if (devPlayer == null) sessions
  else sessions.filter { (player, session) ->
    !snapshotSkips(player, devPlayer) && session.players.none { snapshotSkips(it, devPlayer) }
  }

internal fun snapshotActive(
  active: Map<String, Int>,
  starts: Map<String, Long>,
  sessions: Map<String, SharedEmote>,
  devPlayer: UUID?,
): Map<String, Int> {
  // With no dev player, the same map is returned without filtering.
  if (devPlayer == null) return active
  // Sessions that include the dev player; an active play belonging to one of them
  // (same emote, same start time when one is known, same player) is dropped.
  val dropped = sessions.values
    .filter { session -> session.players.any { snapshotSkips(it, devPlayer) } }
    .toSet()
  // Example: active {"a"→5}, starts {"a"→1000}, and a dropped session with emoteId 5, startTime
  // 1000 and players ["A"]. Then "a" is removed. With no start recorded for "a", the time check
  // passes by default.
  return active.filter { (player, emoteId) ->
    !snapshotSkips(player, devPlayer) && dropped.none { session ->
      session.emoteId == emoteId &&
        (starts[player]?.let { it == session.startTime } ?: true) &&
        // Players match by case-insensitive name or by parsed UUID.
        session.players.any { it.samePlayer(player) }
    }
  }
}

private fun String.samePlayer(other: String): Boolean {
  // The name comparison runs first, so two equal strings match even when neither is a UUID.
  if (equals(other, ignoreCase = true)) return true
  // If the left side does not parse, the result is false. If only the right side fails, the left
  // UUID is compared with null, which is also false.
  val left = runCatching { UUID.fromString(this) }.getOrNull() ?: return false
  return left == runCatching { UUID.fromString(other) }.getOrNull()
}

/**
 * The dev authoring playback ends when the ended identity matches the active one,
 * or when no ended identity was reported.
 */
internal fun endsDevPlayback(active: Int, dev: Boolean, ended: Int?): Boolean =
  dev && (ended == null || ended == active)
