package org.melmevik.polyplus.client.social

import java.util.UUID
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.FriendRequest
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.events.WebSocketMessage

object FriendsRepository {
    private val LOGGER = LogManager.getLogger()
    private const val ACCEPTED = "accepted"

    val friendsPaging = PagedList(
        label = "friends list",
        keyOf = Friend::player,
        fetch = { cursor -> SocialApi.friendsPage(cursor) }
    )

    val friends = friendsPaging.items

    /** Friend UUIDs, backing [isFriend]. */
    @Volatile
    internal var friendUuids: Set<UUID> = emptySet()
        private set

    val incomingPaging: PagedList<FriendRequest, Int> = PagedList(
        label = "incoming friend requests",
        keyOf = FriendRequest::id,
        fetch = { cursor ->
            SocialApi.incomingRequestsPage(cursor).onSuccess { page ->
                // Notify on new requests only when the head page lands (not on
                // "show more" pages).
                if (cursor == null) notifyNewRequests(page.items)
            }
        }
    )

    val incomingRequests = incomingPaging.items

    val outgoingPaging = PagedList(
        label = "outgoing friend requests",
        keyOf = FriendRequest::id,
        fetch = { cursor -> SocialApi.outgoingRequestsPage(cursor) }
    )

    val outgoingRequests = outgoingPaging.items

    val blockedPaging = PagedList(
        label = "blocked players",
        keyOf = BlockedPlayer::player,
        fetch = { cursor -> SocialApi.blockedPage(cursor) }
    )

    val blocked = blockedPaging.items

    /** Whether [uuid] is currently a friend (from the cached friends list). */
    fun isFriend(uuid: UUID): Boolean = uuid in friendUuids

    fun earlyInitialize() {
        // collect runs for as long as the scope lives, so it needs its own coroutine.
        PolyPlusClient.SCOPE.launch {
            // Keep the UUID set in step with the friends list.
            friends.collect { list ->
                friendUuids = list.mapNotNullTo(HashSet()) { runCatching { UUID.fromString(it.player) }.getOrNull() }
            }
        }
        eventHandler().register()
    }

    fun presence(player: String, friends: List<Friend>, party: Party?): Boolean? {
        // Party membership wins over the friends list; null means the player is in neither, so
        // presence is unknown.
        party?.member(player)?.let { return it.online }
        return friends.find { it.player.equals(player, ignoreCase = true) }?.online
    }

    /** Routes the presence and friend-request changes the websocket pushes to the lists. */
    private fun eventHandler() = org.melmevik.oneconfig.api.event.v1.eventHandler { message: WebSocketMessage ->
        when (val packet = message.packet) {
            is ClientboundPacket.PlayerPresence -> onPresence(packet)
            is ClientboundPacket.FriendRequestUpdated -> onRequestUpdated(packet)
            else -> {}
        }
    }

    /** Applies a pushed [ClientboundPacket.PlayerPresence] to the matching friend. */
    private fun onPresence(packet: ClientboundPacket.PlayerPresence) {
        friendsPaging.update { list ->
            list.map {
                // Names match regardless of case; copy keeps every other field of the friend.
                if (it.player.equals(packet.player, ignoreCase = true))
                    it.copy(online = packet.online, status = packet.status) else it
            }
        }
    }

    /** A request lifecycle change → drop it from both pending lists. */
    private fun onRequestUpdated(packet: ClientboundPacket.FriendRequestUpdated) {
        // The ID could be in either list depending on which side we are, so both are cleared.
        incomingPaging.removeIf { it.id == packet.requestId }
        outgoingPaging.removeIf { it.id == packet.requestId }
        // Accepted a pending request → a new friend joined; re-pull the head so it shows.
        if (packet.status == ACCEPTED) friendsPaging.syncHead()
    }

    /** The social page's loads: each waits until its list holds the newest page. */
    suspend fun loadFriends() = friendsPaging.syncHead().join()

    suspend fun loadIncomingRequests() = incomingPaging.syncHead().join()

    suspend fun loadOutgoingRequests() = outgoingPaging.syncHead().join()

    suspend fun loadBlocked() = blockedPaging.syncHead().join()

    fun refreshAll() {
        PlayerStatusRepository.refresh()
        // The four head syncs run one after another in a single coroutine.
        PolyPlusClient.SCOPE.launch {
            friendsPaging.syncHead()
            incomingPaging.syncHead()
            outgoingPaging.syncHead()
            blockedPaging.syncHead()
        }
    }

    /**
     * Requests new since the last sync → OneConfig notification. The first sync only seeds the
     * known set (no burst of notifications for requests that already existed).
     */
    @Volatile
    private var fetchedIncomingOnce = false

    private fun notifyNewRequests(fresh: List<FriendRequest>) {
        // The known IDs come from the list before this page is merged, because this runs inside
        // fetchPage, so anything not yet listed counts as new.
        val known = incomingRequests.value.mapTo(HashSet()) { it.id }
        if (fetchedIncomingOnce) {
            fresh.filter { it.id !in known }.forEach { notifyFriendRequest(it.id, it.player) }
        }
        // The flag is set even when nothing was sent, so the first head page only seeds the known
        // set.
        fetchedIncomingOnce = true
    }

    /** A matcher for [player], using [PartyRepository.samePlayer]. */
    internal fun samePlayer(player: String): (String) -> Boolean = { PartyRepository.samePlayer(it, player) }

    fun acceptRequest(id: Int) = PolyPlusClient.SCOPE.launch {
        SocialApi.acceptRequest(id).onSuccess {
            // The request is dropped only after the server accepted it, then the friends head is
            // re-pulled to show the new friend.
            incomingPaging.removeIf { it.id == id }
            friendsPaging.syncHead()
        }
    }

    fun declineRequest(id: Int) = PolyPlusClient.SCOPE.launch {
        SocialApi.declineRequest(id).onSuccess { incomingPaging.removeIf { it.id == id } }
    }

    fun cancelRequest(id: Int) = PolyPlusClient.SCOPE.launch {
        SocialApi.cancelRequest(id).onSuccess { outgoingPaging.removeIf { it.id == id } }
    }

    fun sendRequest(player: String, onSent: () -> Unit = {}) =
        PolyPlusClient.SCOPE.launch {
            SocialApi.sendRequest(player).onSuccess {
                outgoingPaging.syncHead()
                onSent()
            }
        }

    fun removeFriend(player: String) = PolyPlusClient.SCOPE.launch {
        SocialApi.removeFriend(player).onSuccess {
            val same = samePlayer(player)
            friendsPaging.removeIf { same(it.player) }
        }
    }

    fun block(player: String) = PolyPlusClient.SCOPE.launch {
        SocialApi.block(player).onSuccess {
            val same = samePlayer(player)
            // Blocking also drops the player from the friends list right away, without re-pulling
            // it.
            friendsPaging.removeIf { same(it.player) }
            blockedPaging.syncHead()
        }
    }

    fun unblock(player: String) = PolyPlusClient.SCOPE.launch {
        SocialApi.unblock(player).onSuccess {
            val same = samePlayer(player)
            blockedPaging.removeIf { same(it.player) }
        }
    }

    /** "[Name] sent you a friend request" (deduped to once per request). */
    private fun notifyFriendRequest(requestId: Int, sender: String) {
        if (SocialOverlay.isShowing()) return
        // The key is per request ID, so a request already notified is not announced again on later
        // syncs.
        if (!NotificationDedup.shouldNotify("friend_request:$requestId")) return
        PlayerNamesRepository.whenResolved(sender) { name -> Notifications.info("Gala Client", "$name sent you a friend request") }
    }
}
