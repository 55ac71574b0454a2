package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.class_1068
import net.minecraft.class_310
import net.minecraft.class_8685
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The party members and online friends shown in the lobby, with their skins fetched, cached,
 * and fetched again when a fetch fails.
 */
internal object LobbyFriends {

    /**
     * One shared empty result, returned both without consent and when there is nobody to show.
     */
    private val EMPTY = LobbyCast(emptyList(), emptyList())

    /**
     * Written from the IO coroutine in fetch and read on the caller's thread, hence concurrent
     * maps.
     */
    internal val profiles = ConcurrentHashMap<UUID, GameProfile>()
    internal val fetching = ConcurrentHashMap.newKeySet<UUID>()
    internal val retries = ConcurrentHashMap<UUID, Retry>()

    /** A fetch that came back empty tried no more often than this. */
    internal class Retry(val attempt: Int, val at: Long)
    /**
     * Waits after the 1st, 2nd and 3rd failed fetch: 30 s, 2 min, 10 min. After that every failure
     * waits FALLBACK_RETRY_MILLIS.
     */
    internal val RETRY_MILLIS = longArrayOf(30_000, 2 * 60_000, 10 * 60_000)
    private const val FALLBACK_RETRY_MILLIS = 5 * 60_000L

    /** How long a fetched profile is kept before it is fetched again. */
    private const val REFRESH_MILLIS = 30 * 60_000L

    /** Friends change online state without anything client-side watching, so the list is asked again. */
    private const val REFRESH_TICKS = 1200

    fun refresh() {
        if (!PrivacyConsent.allowsOnlineServices()) return
        FriendsRepository.refreshAll()
    }

    private var ticks = 0

    fun tick() {
        // The friends list is asked again on every 1200th call.
        if (++ticks < REFRESH_TICKS) return
        ticks = 0
        refresh()
    }

    /**
     * The party figures and the online friends who are not in the party, each with a known name.
     */
    fun cast(): LobbyCast {
        // Without consent nothing is resolved or subscribed either.
        if (!PrivacyConsent.allowsOnlineServices()) return EMPTY
        val party = PartyRepository.party.value?.members ?: emptyList()
        val who = PartyScene.figures() ?: emptyList()
        val inYourParty = who.map { it.player }
        val friends = FriendsRepository.friends.value
            .filter { it.online && party.none { member -> PartyRepository.samePlayer(member.player, it.player) } }
            .map { it.player }
        val players = inYourParty + friends
        // With nobody to show, resolve and subscribe are skipped.
        if (players.isEmpty()) return EMPTY
        // Names asked for here may not be in the map read just below. Until they arrive, known
        // drops those players and a later call picks them up.
        PlayerNamesRepository.resolve(players)
        CosmeticSync.subscribeFriends(players)
        val names = PlayerNamesRepository.names.value
        // Only party figures have a whereabouts; friends get an empty map.
        val places = who.associate { it.player to it.whereabouts }
        return LobbyCast(
            known(inYourParty, names, places),
            known(friends, names, emptyMap()),
        )
    }

    /** Only the names that are known fall through, so one missing player does not clear the rest. */
    private fun known(
        players: List<String>,
        names: Map<String, String>,
        whereabouts: Map<String, String?>,
    ): List<LobbyFriend> = players.map { player ->
        val uuid = runCatching { UUID.fromString(player) }.getOrNull() ?: return@map null
        // Entries that are not a UUID, or whose name is unknown, are skipped.
        val name = names[player] ?: return@map null
        LobbyFriend(uuid, name, whereabouts[player])
    }.filterNotNull()

    /**
     * The skin to draw for a player, fetching their profile the first time it is needed.
     * Until the profile arrives the default skin for their uuid is drawn.
     */
    fun skin(friend: LobbyFriend): class_8685 {
        val profile = profiles[friend.uuid]
        // First sight of a player starts a fetch and draws the default skin meanwhile.
        if (profile == null) {
            fetch(friend)
            return fallback(friend.uuid)
        }
        // A retry is on record: fetch again once it is due.
        if (retries.containsKey(friend.uuid)) fetch(friend)
        // After a success a retry is always on record, so the profile is fetched again once
        // REFRESH_MILLIS have passed.
        return class_310.method_1551().method_1582().method_52862(profile)
    }

    /** The default skin for this uuid. */
    private fun fallback(uuid: UUID) = class_1068.method_4648(uuid)

    private fun fetch(friend: LobbyFriend) {
        val retry = retries[friend.uuid]
        // A retry that is not yet due blocks the fetch.
        if (retry != null && System.currentTimeMillis() < retry.at) return
        // Only one fetch per uuid at a time; skin calls this every frame.
        if (!fetching.add(friend.uuid)) return
        val attempt = retry?.attempt ?: 0
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            try {
                val mc = class_310.method_1551()
                // Any exception from the fetch counts as a failure, the same as a null profile.
                val profile = runCatching { mc.method_1495().fetchProfile(friend.uuid, true)?.profile() }
                    .getOrNull()
                when {
                    profile != null -> {
                        profiles[friend.uuid] = profile
                        // Attempt 0, so if a later refresh fails, the backoff starts over at 30 s.
                        retries[friend.uuid] = Retry(0, System.currentTimeMillis() + REFRESH_MILLIS)
                    }
                    // Failed: try again later, waiting longer after each attempt.
                    attempt < RETRY_MILLIS.size -> retries[friend.uuid] = Retry(
                        attempt + 1,
                        System.currentTimeMillis() + RETRY_MILLIS[attempt],
                    )
                    // Out of retries: keep a bare profile and try again after a while.
                    else -> {
                        // putIfAbsent keeps an earlier real profile rather than replacing it with
                        // the bare one.
                        profiles.putIfAbsent(friend.uuid, GameProfile(friend.uuid, friend.name))
                        // The attempt stays at 3, so each further failure waits 5 minutes.
                        retries[friend.uuid] = Retry(attempt, System.currentTimeMillis() + FALLBACK_RETRY_MILLIS)
                    }
                }
            } finally {
                // Freed even on failure or cancellation; otherwise this uuid would never be
                // fetched again.
                fetching.remove(friend.uuid)
            }
        }
    }
}
