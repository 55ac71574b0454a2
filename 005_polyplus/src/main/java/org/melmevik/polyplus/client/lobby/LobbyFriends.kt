/*
 * Builds the lobby's list of party figures and online friends, and supplies their skins. tick
 * counts calls and asks FriendsRepository for a new roster on every 1200th one. cast reads the
 * party, the projected figures and the friends roster, subscribes cosmetics for all of them, and
 * turns the ids that have a resolved name into LobbyFriend entries. skin returns a default skin
 * built from the UUID until a profile is present in profiles, starts at most one background fetch
 * per UUID (gated by retries), and then caches the texture lookup per profile. All online work is
 * skipped unless privacy consent allows online services.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_24605386
import org.melmevik.oneconfig.internal.legacy.PlayerSkin
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.party.PartyFigure
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.HashMap

/**
 * Keeps the lobby's social cast current: the friends roster refreshes on the lobby tick, and the
 * cast is built from the party's projected figures plus the online friends outside the party.
 */
object LobbyFriends {
    private const val REFRESH_TICKS = 1200

    private val EMPTY = LobbyCast(emptyList(), emptyList())

    /**
     * Profiles by UUID, read by skin; a missing entry makes skin start a fetch and return the
     * default skin.
     */
    internal val profiles = ConcurrentHashMap<UUID, GameProfile>()

    /**
     * UUIDs whose background fetch has started; when fetch fails to add a UUID, a fetch is already
     * running, so none is launched twice.
     */
    internal val fetching: ConcurrentHashMap.KeySetView<UUID, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * at is a wall-clock time in milliseconds before which fetch starts nothing; attempt is passed
     * on to fetchProfile.
     */
    internal class Retry(val attempt: Int, val at: Long)

    internal val retries = ConcurrentHashMap<UUID, Retry>()

    internal val RETRY_MILLIS = longArrayOf(30_000L, 120_000L, 600_000L)

    private const val FALLBACK_RETRY_MILLIS = 300_000L

    private var ticks = 0

    private const val REFRESH_MILLIS = 30 * 60 * 1000L

    /**
     * Skin futures by UUID, each paired with the profile it was loaded for, so that a new profile
     * instance gets a new lookup.
     */
    private val lookups = HashMap<UUID, Pair<GameProfile, CompletableFuture<PlayerSkin>>>()

    /** Ask the friends repository for a fresh roster. */
    fun refresh() {
        if (PrivacyConsent.allowsOnlineServices()) FriendsRepository.refreshAll()
    }

    /**
     * Counts calls and refreshes on the 1200th, then starts counting from zero again; the calls in
     * between do nothing.
     */
    fun tick() {
        if (++ticks < 20 * 60) return
        ticks = 0
        refresh()
    }

    /**
     * The lobby cast: the party's projected figures and every online friend that isn't in the
     * party, both resolved to names. Ids that aren't UUIDs or have no resolved name yet are
     * skipped.
     */
    fun cast(): LobbyCast {
        if (!PrivacyConsent.allowsOnlineServices()) return EMPTY
        val members = PartyRepository.party.value?.members ?: emptyList()
        val party = PartyScene.figures() ?: emptyList()
        // A friend is shown only when online and not matched by samePlayer to any party member, so
        // nobody appears in both lists.
        val friends = FriendsRepository.friends.value.filter { f -> f.online && members.none { m -> PartyRepository.samePlayer(m.player, f.player) } }
        val ids = party.map(PartyFigure::player) + friends.map(Friend::player)
        // The local player's UUID is always added, so cosmetics are subscribed even when ids is
        // empty.
        CosmeticSync.subscribeFriends(ids + ClientPlatform.localPlayerUuid().toString())
        // One names fetch covers the party and the friends — [known] reads the shared map.
        if (ids.isEmpty()) return EMPTY
        PlayerNamesRepository.resolve(ids)
        val names = PlayerNamesRepository.names.value
        // Only party figures have whereabouts; friends are given an empty map, so their
        // LobbyFriend carries null.
        val whereabouts = party.associate { it.player to it.whereabouts }
        return LobbyCast(known(party.map(PartyFigure::player), names, whereabouts), known(friends.map(Friend::player), names, emptyMap()))
    }

    private fun known(ids: List<String>, names: Map<String, String>, whereabouts: Map<String, String?>): List<LobbyFriend> = ids.mapNotNull { id ->
        val uuid = runCatching { UUID.fromString(id) }.getOrNull()
        val name = names[id]
        if (uuid == null || name == null) null else LobbyFriend(uuid, name, whereabouts[id])
    }

    /** The friend's current skin, or the default skin for its UUID until the profile and texture are loaded. */
    fun skin(friend: LobbyFriend): PlayerSkin {
        val profile = profiles[friend.uuid]
        if (profile == null) {
            fetch(friend)
            return fallback(friend.uuid)
        }
        // A profile that still has a retry entry asks fetch again, and fetch waits until that
        // retry time has passed.
        if (friend.uuid in retries) fetch(friend)
        // The cached lookup is reused only if it was made for this same profile instance (===);
        // otherwise getOrLoad runs and its result replaces the entry.
        val lookup = lookups[friend.uuid]?.takeIf { it.first === profile } ?: (profile to Minecraft.m_20213497().m_00917909().getOrLoad(profile)).also { lookups[friend.uuid] = it }
        // getNow(null) gives null while the future is unfinished, so the default skin shows until
        // the texture arrives.
        return lookup.second.getNow(null) ?: fallback(friend.uuid)
    }

    private fun fallback(uuid: UUID) = PlayerSkin(C_24605386.m_86876235(uuid))

    /** Starts a background profile fetch unless one is running or the friend's retry time hasn't come. */
    private fun fetch(friend: LobbyFriend) {
        val retry = retries[friend.uuid]
        // Before retry.at nothing starts; with no retry entry the fetch starts at once with
        // attempt 0.
        if (retry != null && System.currentTimeMillis() < retry.at) return
        if (!fetching.add(friend.uuid)) return
        val attempt = retry?.attempt ?: 0
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { fetchProfile(friend, attempt) }
    }
}
