/*
 * Renders a modal dialog for inviting friends to a group, plus a shared centered hint composable
 * for social dialogs with nothing to list. The caller supplies the friend list and two callbacks.
 * Each row's button passes the friend's player string to onInvite and records it in a locally
 * remembered set, so the row switches to a check icon and further clicks do nothing. The Done
 * button and dialog dismissal both go through onDismiss.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtonLayout
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/** Grayed, centered hint shown when a social dialog has nothing to list. */
@Composable
fun DialogHint(text: String, modifier: Modifier = Modifier) {
    // The box spans the full width, so the centered text sits in the middle of the dialog whatever
    // its width.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text,
            style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
            color = socialTextSecondary,
        )
    }
}
/** Picks friends to invite to the group; the dialog stays open so several can be invited in one visit. */
@Composable
fun InviteToGroupDialog(
    friends: List<Friend>,
    onInvite: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Player strings invited during this showing of the dialog. remember keeps them across
    // recompositions, but the set starts empty again once the dialog leaves composition.
    var invited by remember { mutableStateOf(setOf<String>()) }
    ModalDialog(onDismiss, title = { Text("Invite to group") }, buttons = {
        TextButton(
            text = "Done", icon = "assets/polyplus/mainmenu/x-close.svg", modifier = Modifier.weight(1f),
            onClick = onDismiss, style = ControlStyle.Primary, size = ControlSize.Large
        )
    }, buttonLayout = DialogButtonLayout.Fill
    ) {
        if (friends.isEmpty()) {
            // The fixed height keeps the empty dialog from collapsing to a single line of text.
            DialogHint("All your friends are already in this group", Modifier.height(120.dp))
        } else {
            val scroll = rememberScrollState()
            // With 48dp rows and 6dp spacing, 280dp fits five full rows (5×48 + 4×6 = 264dp)
            // before scrolling starts. Six rows would need 318dp.
            ScrollContainer(scroll, Modifier.fillMaxWidth().height(280.dp)) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    friends.forEach { friend ->
                        val done = friend.player in invited
                        Row(
                            Modifier.fillMaxWidth().height(48.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SocialAvatar(friend.player, 30.dp)
                            // weight(1f) gives the name all the leftover width, which pushes the
                            // button to the row's end.
                            Text(
                                PlayerNamesRepository.nameOr(friend.player), Modifier.weight(1f),
                                style = OneConfigTheme.current.typography.body
                            )
                            IconButton(
                                icon = if (done) "assets/polyplus/mainmenu/check.svg" else "assets/polyplus/mainmenu/user-plus-01.svg",
                                contentDescription = if (done) "Invited" else "Invite",
                                tooltipPlacement = TooltipPlacement.BelowStart,
                                onClick = { if (!done) {
                                    // onInvite runs before the friend is marked, so if it throws
                                    // the row stays invitable.
                                    onInvite(friend.player)
                                    // Assigning a new set, rather than mutating the old one, is
                                    // what the state notices. That triggers the recomposition that
                                    // swaps this row to the check icon.
                                    invited = invited + friend.player
                                } },
                                modifier = Modifier.size(34.dp),
                                color = socialTextPrimary,
                            )
                        }
                    }
                }
            }
        }
    }
}
