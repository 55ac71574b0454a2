/*
 * Keeps a thread-safe cache of other players' pet settings and follow lists, fed by full
 * snapshots, single changes and removals, and answers whether pets may play. The local player is
 * never read from the cache: each query passes its setting and a follow-list lookup, so the cache
 * only has to track everyone else.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Local cache of players' pet permissions. A player with no cached setting defaults to EVERYONE.
 */
class PetPlayPermissions {
    /**
     * A player without an entry resolves to EVERYONE in setting(), so removing an entry and
     * storing EVERYONE give the same answers.
     */
    private val settings = ConcurrentHashMap<UUID, PetPlay>()

    // owner -> players they have follow-listed; the setting they follow it under is in settings
    private val friends = ConcurrentHashMap<UUID, MutableSet<UUID>>()

    /** Applies a full snapshot of settings and follow lists; players not mentioned keep their cached state. */
    fun applySnapshot(
        players: Collection<UUID>,
        off: Collection<UUID>,
        friendLists: Map<UUID, Collection<UUID>>,
    ) {
        // The loops run from weakest to strongest, so a player named in several inputs ends up OFF
        // before FRIENDS before EVERYONE. For example, one in both friendLists and off ends up OFF
        // with no list.
        for (player in players) {
            if (player in off || player in friendLists) continue
            settings[player] = PetPlay.EVERYONE
            friends.remove(player)
        }
        for ((player, listed) in friendLists) {
            if (player in off) continue // "off" implies following nobody
            settings[player] = PetPlay.FRIENDS
            // This replaces any cached list with a fresh set, so the snapshot's list is the whole
            // list.
            friends[player] = ConcurrentHashMap.newKeySet<UUID>().apply { addAll(listed) }
        }
        for (player in off) {
            settings[player] = PetPlay.OFF
            friends.remove(player)
        }
    }

    /** Applies one incremental change; [listed] only matters when [play] is FRIENDS. */
    fun applyChange(player: UUID, play: PetPlay, listed: Collection<UUID>) {
        settings[player] = play
        if (play == PetPlay.FRIENDS) {
            // As in a snapshot, a change replaces the whole list with a fresh set.
            friends[player] = ConcurrentHashMap.newKeySet<UUID>().apply { addAll(listed) }
        } else {
            friends.remove(player)
        }
    }

    /** Drops the given players' settings and strips them from every friend list. */
    fun forget(players: Collection<UUID>) {
        if (players.isEmpty()) return
        val gone = players.toSet()
        for (player in gone) {
            settings.remove(player)
            friends.remove(player)
        }
        // Also removes the dropped players from the lists of players who remain, so lists() no
        // longer finds them.
        for (set in friends.values) set.removeAll(gone)
    }

    /** Drops all cached settings and friend lists. */
    fun clear() {
        settings.clear()
        friends.clear()
    }

    /**
     * Whether [owner]'s setting is anything but OFF; [localPlay] stands in for the setting of the
     * [local] player.
     */
    fun plays(owner: UUID, local: UUID, localPlay: PetPlay): Boolean =
        setting(owner, local, localPlay) != PetPlay.OFF

    /**
     * Do [a] and [b] allow [a] to play [b]? Double-sided: each must resolve the other, so one OFF
     * kills it both ways, and each FRIENDS side needs the other on its list. [localFriend] answers
     * for the local player's own follow list.
     */
    fun allows(a: UUID, b: UUID, local: UUID, localPlay: PetPlay, localFriend: (UUID) -> Boolean): Boolean =
        setting(a, local, localPlay) != PetPlay.OFF
            && setting(b, local, localPlay) != PetPlay.OFF
            && (setting(a, local, localPlay) != PetPlay.FRIENDS || lists(a, b, local, localFriend))
            && (setting(b, local, localPlay) != PetPlay.FRIENDS || lists(b, a, local, localFriend))

    /**
     * Resolves the local player from the caller's value, whatever the cache holds; unknown owners
     * count as EVERYONE.
     */
    private fun setting(owner: UUID, local: UUID, localPlay: PetPlay): PetPlay =
        when {
            owner == local -> localPlay
            else -> settings[owner] ?: PetPlay.EVERYONE
        }

    /** Whether [owner] follow-listed [other]. */
    private fun lists(owner: UUID, other: UUID, local: UUID, localFriend: (UUID) -> Boolean): Boolean =
        if (owner == local) localFriend(other) else friends[owner]?.contains(other) == true
}
