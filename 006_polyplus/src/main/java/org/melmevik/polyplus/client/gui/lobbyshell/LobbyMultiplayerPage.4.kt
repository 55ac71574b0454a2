package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialAvailability
import org.melmevik.polyplus.client.ui.components.PolyplusTokens

/** Draws the friends list, its empty states and the consent prompt. */
@Composable
private fun FriendsPanel(friends: List<OnlineFriend>, availability: SocialAvailability, modifier: Modifier) {
    // Only the Declined button sets this true and both consent actions clear it. Being remembered,
    // it resets when the panel leaves composition.
    var localConsent by remember { mutableStateOf(false) }
    // A signed-in session overrides a stale SignedOut.
    val resolved = if (availability == SocialAvailability.SignedOut && org.melmevik.polyplus.client.social.GalaSocialBridge.isSignedIn()) SocialAvailability.Ready else availability

    // Social declined and consent requested: the panel becomes the consent step; both actions close it.
    if (resolved == SocialAvailability.Declined && localConsent) {
        org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep(
            text = "Seeing which friends are online needs online services.",
            modifier = modifier,
            onEnable = { localConsent = false },
            onIgnore = { localConsent = false },
        )
        // Returning here draws the consent step in place of the whole panel, title included.
        return
    }
    val panelModifier = modifier.panel().padding(16.dp)
    Column(modifier = panelModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PanelTitle("Friends")
        // Weight 1 lets the empty state or the list take the height left under the title.
        val fill = Modifier.fillMaxWidth().weight(1f)
        when (resolved) {
            SocialAvailability.Declined -> EmptyState("Online services are off", fill, "Turn them on to see which friends are online.") {
                androidx.compose.material3.TextButton(onClick = { localConsent = true }) {
                    androidx.compose.material3.Text(
                        "Enable online services",
                        style = org.melmevik.polyplus.client.ui.components.PolyplusTokens.LabelSm,
                        color = if (org.melmevik.polyplus.client.LoomBridge.consentCallout()) org.melmevik.polyplus.client.ui.components.PolyplusTokens.Warn else org.melmevik.polyplus.client.ui.components.PolyplusTokens.FgPrimary,
                    )
                }
            }
            SocialAvailability.SignedOut -> EmptyState("Not signed in", fill, "Friends need a signed-in Gala Account.") {
                Text(
                    "Sign in to see your friends here.",
                    style = PolyplusTokens.LabelSm,
                    color = PolyplusTokens.Fg3,
                )
            }
            // With friends already known, Connecting draws nothing here, so the list below shows
            // them instead of a placeholder.
            SocialAvailability.Connecting -> if (friends.isEmpty()) EmptyState("Connecting", fill) else Unit
            SocialAvailability.Ready -> Unit
        }

        // Only Ready, or Connecting with friends already known, goes on to the list.
        if (resolved == SocialAvailability.Ready || (resolved == SocialAvailability.Connecting && friends.isNotEmpty())) {
            // This is reached with an empty list only when Ready, since the check above excludes
            // an empty Connecting.
            if (friends.isEmpty()) {
                EmptyState("No friends online", Modifier.fillMaxWidth().weight(1f), "Friends show up here when they are online.")
            } else {
                ScrollFade(Modifier.fillMaxWidth().weight(1f), 8.dp) {
                    friends.forEach { friend ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(filled = friend.online, inSession = friend.inSession)
                            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                                Text(friend.name, style = PolyplusTokens.LabelSm, color = PolyplusTokens.FgPrimary)
                                // In session takes precedence over the online flag, so a friend
                                // marked both shows "In session" in the warning colour.
                                val sub = if (friend.inSession) "In session" else if (friend.online) "Online" else "Offline"
                                Text(sub, style = PolyplusTokens.LabelSm, color = if (friend.inSession) PolyplusTokens.Warn else PolyplusTokens.Fg3)
                            }
                        }
                    }
                }
            }
        }
    }
}
