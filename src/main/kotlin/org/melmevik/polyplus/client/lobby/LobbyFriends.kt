package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.world.entity.player.PlayerSkin
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.privacy.PrivacyConsent

object LobbyFriends {
    private val EMPTY = LobbyCast(emptyList(), emptyList())

    private const val REFRESH_TICKS = 1200 // 60 seconds

    // Fetched profiles per friend; failed fetches are retried with growing delays,
    // and successful ones are refreshed periodically.
    private val profiles = ConcurrentHashMap<UUID, GameProfile>()
    private val fetching = ConcurrentHashMap.newKeySet<UUID>()

    private class Retry(val attempt: Int, val at: Long)

    private val retries = ConcurrentHashMap<UUID, Retry>()
    private val RETRY_MILLIS = longArrayOf(30_000, 120_000, 600_000)
    private const val FALLBACK_RETRY_MILLIS = 300_000L
    private const val REFRESH_MILLIS = 1_800_000L

    private val lookups = HashMap<UUID, Pair<GameProfile, Supplier<PlayerSkin>>>()
    private var ticks = 0

    /** Refreshes the friends list when online services are allowed. */
    fun refresh() {
        if (PrivacyConsent.allowsOnlineServices()) {
            FriendsRepository.refreshAll()
        }
    }

    /** Refreshes the friends list every [REFRESH_TICKS] calls. */
    fun tick() {
        ticks += 1
        if (ticks < REFRESH_TICKS) return
        ticks = 0
        refresh()
    }

    /** Everyone to draw: the party figures and the online friends outside the
     *  party. Empty when online services aren't allowed. */
    fun cast(): LobbyCast {
        if (!PrivacyConsent.allowsOnlineServices()) return EMPTY
        val members = PartyRepository.party.value?.members ?: emptyList()
        val figures = PartyScene.figures() ?: emptyList()
        val partyFriends = figures.map { it.player }
        // Friends already in the party don't need a second figure —
        // only online friends outside the party are added.
        val walkingFriends = FriendsRepository.friends.value
            .filter { it.online && members.none { m -> PartyRepository.samePlayer(m.player, it.player) } }
            .map { it.player }
        val players = partyFriends + walkingFriends
        // Skips name resolution and cosmetic subscription when nobody is shown.
        if (players.isEmpty()) return EMPTY
        PlayerNamesRepository.resolve(players)
        CosmeticSync.subscribeFriends(players)
        val names = PlayerNamesRepository.names.value
        val placePlayers = figures.associate { it.player to it.whereabouts }
        return LobbyCast(
            known(partyFriends, names, placePlayers),
            known(walkingFriends, names, emptyMap()),
        )
    }

    /** UUID strings with resolved names, dropping entries that aren't valid UUIDs
     *  or have no resolved name. */
    private fun known(
        players: List<String>,
        names: Map<String, String>,
        places: Map<String, String?>,
    ): List<LobbyFriend> =
        players.mapNotNull { id ->
            val uuid = runCatching { UUID.fromString(id) }.getOrNull()
            val name = names[id]
            if (uuid != null && name != null) LobbyFriend(uuid, name, places[id]) else null
        }

    /** Skin to draw for a friend: the skin of the fetched profile when we have one,
     *  else the default skin for the UUID. */
    fun skin(friend: LobbyFriend): PlayerSkin {
        val profile = profiles[friend.uuid]
        if (profile == null) {
            fetch(friend)
            return fallbackSkin(friend.uuid)
        }
        // Every finished fetch leaves a retries entry, so a fetched profile is refetched once its
        // due time passes (every 30 minutes after a success).
        if (retries.containsKey(friend.uuid)) fetch(friend)
        var lookup = lookups[friend.uuid]
        // Identity check: a successful refetch stores a new profile object, so the cached lookup
        // is rebuilt for it instead of serving the old skin.
        if (lookup == null || lookup.first !== profile) {
            lookup = profile to Minecraft.getInstance().skinManager.createLookup(profile, false)
            lookups[friend.uuid] = lookup
        }
        return lookup.second.get()
    }

    private fun fallbackSkin(uuid: UUID) = DefaultPlayerSkin.get(uuid)

    private fun fetch(friend: LobbyFriend) {
        val retry = retries[friend.uuid]
        // Not yet due; skin() calls this on every draw, so this gate sets the request rate.
        if (retry != null && System.currentTimeMillis() < retry.at) return
        // Only one fetch per friend runs at a time; a call while one is in flight does nothing.
        if (!fetching.add(friend.uuid)) return
        val attempt = retry?.attempt ?: 0
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            try {
                val minecraft = Minecraft.getInstance()
                val profile = runCatching {
                    minecraft.services().sessionService().fetchProfile(friend.uuid, true)?.profile()
                }.getOrNull()
                if (profile != null) {
                    profiles[friend.uuid] = profile
                    retries[friend.uuid] = Retry(0, System.currentTimeMillis() + REFRESH_MILLIS)
                } else if (attempt < RETRY_MILLIS.size) {
                    // Backoff by attempt: the first failure waits 30 s, the second 120 s, the
                    // third 600 s; the fourth reaches the fallback branch.
                    retries[friend.uuid] = Retry(attempt + 1, System.currentTimeMillis() + RETRY_MILLIS[attempt])
                } else {
                    // putIfAbsent keeps an earlier fetched profile; only a friend never fetched
                    // gets a name-only profile. Attempt stays at the table size, so later failures
                    // keep retrying every 5 minutes.
                    profiles.putIfAbsent(friend.uuid, GameProfile(friend.uuid, friend.name))
                    retries[friend.uuid] = Retry(attempt, System.currentTimeMillis() + FALLBACK_RETRY_MILLIS)
                }
            } finally {
                // In finally so the friend is freed for later fetches even if the body throws.
                fetching.remove(friend.uuid)
            }
        }
    }
}
