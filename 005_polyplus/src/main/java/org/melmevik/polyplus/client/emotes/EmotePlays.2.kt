/*
 * Filters snapshots of shared sessions and active emote plays so that nothing tied to a configured
 * dev player survives, matching players by UUID string or case-insensitive name. endsDevPlayback
 * then decides when a dev playback stops.
 */
package org.melmevik.polyplus.client.emotes

import java.util.UUID
import org.melmevik.polyplus.client.network.http.responses.SharedEmote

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
