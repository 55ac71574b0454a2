/*
 * Fetches one lobby friend's profile and records the result and the next retry time in the shared
 * LobbyFriends maps, backing off through RETRY_MILLIS on failure.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import net.minecraft.class_310

internal fun fetchFriendProfile(friend: LobbyFriend, attempt: Int) {
    try {
        val mc = class_310.method_1551()
        // Exceptions become null, so they count as a failed attempt.
        val fetched = runCatching {
            mc.method_73361().comp_837().fetchProfile(friend.uuid, true)?.profile()
        }.getOrNull()
        if (fetched != null) {
            LobbyFriends.profiles[friend.uuid] = fetched
            // Resolved profiles are refreshed after 30 minutes
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(0, System.currentTimeMillis() + 1_800_000L)
        } else if (attempt < LobbyFriends.RETRY_MILLIS.size) {
            // attempt picks the delay; with three delays, attempts 0 to 2 retry here.
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(attempt + 1, System.currentTimeMillis() + LobbyFriends.RETRY_MILLIS[attempt])
        } else {
            // Keeps any previously resolved profile.
            LobbyFriends.profiles.putIfAbsent(friend.uuid, GameProfile(friend.uuid, friend.name))
            // Out of retries: fall back to a bare profile and try again after 5 minutes
            LobbyFriends.retries[friend.uuid] = LobbyFriends.Retry(attempt, System.currentTimeMillis() + 300_000L)
        }
    } finally {
        // Runs even on error, so the friend can be fetched again.
        LobbyFriends.fetching.remove(friend.uuid)
    }
}
