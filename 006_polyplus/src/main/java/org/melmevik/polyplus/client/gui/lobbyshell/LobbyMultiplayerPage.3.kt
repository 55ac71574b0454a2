package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.melmevik.polyplus.client.gui.lobbysocial.SocialAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.privacy.PrivacyConsent

/** Online friends only, refreshed when social features are allowed, with their names resolved. */
@Composable
private fun rememberOnlineFriends(availability: SocialAvailability): List<OnlineFriend> {
    val friends by FriendsRepository.friends.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    val online = friends.filter { it.online }
    val ready = availability != SocialAvailability.Declined
    // Keyed on ready, so the refresh reruns only when availability crosses Declined; consent is
    // checked inside, so a consent change alone never triggers a refresh.
    LaunchedEffect(ready) { if (ready && PrivacyConsent.allowsOnlineServices()) FriendsRepository.refreshAll() }
    // Restarts only when the online list changes by equality.
    LaunchedEffect(online) { PlayerNamesRepository.resolve(online.map { it.player }) }
    return online.map {
        // Falls back to nameOr until the names map holds this player.
        OnlineFriend(names[it.player] ?: PlayerNamesRepository.nameOr(it.player), seedOf(it.player), true, "Online")
    }
}
