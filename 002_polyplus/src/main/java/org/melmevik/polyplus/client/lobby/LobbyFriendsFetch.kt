package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import net.minecraft.client.Minecraft

/**
 * Fetches [friend]'s profile and schedules the next attempt: failures retry per
 * [LobbyFriends.RETRY_MILLIS], and once those run out a bare profile is stored.
 */
internal fun fetchFriend(friend: LobbyFriend, attempt: Int) {
    try {
        val minecraft = Minecraft.getInstance()
        // A failed lookup counts as a missing profile.
        val fetched = runCatching { minecraft.services().sessionService().fetchProfile(friend.uuid, true) }.getOrNull()?.profile()
        if (fetched != null) {
            LobbyFriends.profiles[friend.uuid] = fetched
            // Refresh a fetched profile after 30 minutes.
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(0, System.currentTimeMillis() + 30 * 60_000L)
        } else if (attempt < LobbyFriends.RETRY_MILLIS.size) {
            // attempt indexes the delay table: attempt 0 waits RETRY_MILLIS[0] and stores 1.
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(attempt + 1, System.currentTimeMillis() + LobbyFriends.RETRY_MILLIS[attempt])
        } else {
            // putIfAbsent keeps any profile fetched earlier.
            LobbyFriends.profiles.putIfAbsent(friend.uuid, GameProfile(friend.uuid, friend.name))
            // Retries used up: attempt stays at the table size, rechecked every 5 minutes.
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(attempt, System.currentTimeMillis() + 5 * 60_000L)
        }
    } finally {
        // Cleared even if storing throws, so a later fetch can start.
        LobbyFriends.fetching.remove(friend.uuid)
    }
}
