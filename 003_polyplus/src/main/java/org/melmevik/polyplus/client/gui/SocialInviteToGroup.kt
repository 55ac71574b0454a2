/*
 * Shows a modal dialog that lets the user invite friends to a group, one row per friend with an
 * avatar, a name and an invite button. Pressing a row's button passes that friend's player string
 * to onInvite and records it in a local invited set, which turns the icon into a check and ignores
 * further presses. That set is held with remember, so it survives recomposition but starts empty
 * again whenever the dialog re-enters composition. An empty friends list shows a centered hint
 * instead of rows, and the Done button closes the dialog through onDismiss.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/** Small muted centered hint used as an empty-state fallback. */
@Composable
private fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a height it sets (120.dp here) bounds the box and
    // fillMaxHeight fills exactly that space.
    Box(modifier.fillMaxWidth().fillMaxHeight(), contentAlignment = Alignment.Center) {
        SocialText(text, fontSize = 13.sp, color = SocialTextSecondary)
    }
}

/** Lists the given friends so each can be invited to the group once. */
@Composable
fun InviteToGroupDialog(friends: List<Friend>, onInvite: (String) -> Unit, onDismiss: () -> Unit) {
    // A new Set is assigned on each invite rather than mutating the old one, because only
    // assignment to the state notifies Compose and redraws the icons.
    var invited by remember { mutableStateOf(emptySet<String>()) }
    ModalDialog(onDismiss = onDismiss) {
        DialogTitle("Invite Friends")
        if (friends.isEmpty()) {
            EmptyHint("All your friends are already in this group", Modifier.height(120.dp))
        } else {
            // The fixed 280.dp height with scrolling keeps a long friends list from stretching the
            // dialog.
            Column(Modifier.fillMaxWidth().height(280.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (f in friends) {
                    val done = f.player in invited
                    Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        SocialAvatar(f.player, 30.dp)
                        // The weight takes the leftover row width, pushing the button to the right
                        // edge.
                        SocialText(PlayerNamesRepository.nameOr(f.player), 14.sp, Modifier.weight(1f))
                        IconButton(
                            themedIcon(if (done) "assets/polyplus/mainmenu/check.svg" else "assets/polyplus/mainmenu/user-plus-01.svg"),
                            if (done) "Invited" else "Invite",
                            null,
                            Modifier,
                            null,
                            SocialTextPrimary,
                            TooltipPlacement.BelowStart,
                        ) {
                            // The guard stops repeat invites: the first press calls onInvite and
                            // adds the player, and a second press finds done true and does
                            // nothing.
                            if (!done) { onInvite(f.player); invited = invited + f.player }
                        }
                    }
                }
            }
        }
        // onDismiss is passed as the last argument, so Done closes the dialog whether or not
        // anyone was invited.
        TextButton(
            text = "Done",
            icon = themedIcon("assets/polyplus/mainmenu/x-close.svg"),
            modifier = Modifier.fillMaxWidth().height(38.dp),
            style = ButtonStyle.Primary,
            enabled = true,
            onDismiss,
        )
    }
}
