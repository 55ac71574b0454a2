/*
 * Renders the Realms invite list inside a column. InviteList switches on the screen's async invite
 * state. It shows a waiting notice, a failure notice with a retry button, an empty notice offering
 * join-by-code, or one InviteRow per invite. Each row pairs InviteHead's owner image with text and
 * Decline/Accept buttons that call back into the screen with the invite id. InviteHead caches an
 * icon lookup keyed on owner name and UUID string, and draws a gradient placeholder when no bitmap
 * results.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.minecraft.class_4871
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

private val RowGap = 2.dp

/** Realms invites waiting for the player's decision. */
@Composable
private fun ColumnScope.InviteList(screen: RealmsShellScreen) {
    // Idle and Loading share one notice, so a waiting state shows even before any fetch starts.
    // Binding `loaded` lets the Failed and Loaded branches read message and value through smart
    // casts.
    when (val loaded = screen.invites) {
        is AsyncState.Idle, is AsyncState.Loading -> Roar(RoarKind.INVITES)

        is AsyncState.Failed -> {
            Roar(RoarKind.INVITES_FAILED) {
                // Retry goes through screen::refreshRealmsList; the label and icon name are passed
                // positionally.
                TextButton("Try again", "refresh", screen::refreshRealmsList, size = ControlSize.Large, style = ControlStyle.Primary)
            }
            // The failure message sits under the notice as muted hint text.
            Text(Tone.MUTED.color, text = loaded.message, scale = TextScale.Hint)
        }

        is AsyncState.Loaded -> {
            val invites = loaded.value
            if (invites.isEmpty()) {
                NoInvites {
                    TextButton("Join with code", onClick = screen::joinRealmsWithCode, size = ControlSize.Large, style = ControlStyle.Primary)
                }
            } else {
                RoarSlot {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RowGap)) {
                        // Keying on inviteId ties each row's composition state, including
                        // InviteHead's remembered image, to its invite when entries are removed or
                        // reordered.
                        invites.forEach { invite -> key(invite.inviteId) { InviteRow(screen, invite) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun InviteRow(screen: RealmsShellScreen, invite: class_4871) {
    val theme = LocalRealmsTheme.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RealmsOries.icons.row),
    ) {
        InviteHead(invite, RealmsOries.icons.rowIcon)
        // weight(1f) gives the text column the leftover width, so both buttons keep their natural
        // size at the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RealmsOries.texts.rowHeading)) {
            Text(theme.text, text = invite.realmName, scale = TextScale.Body)
            Text(theme.secondary, text = invite.worldOwnerName + " invited you to their Realm", scale = TextScale.Hint)
        }
        TextButton(
            "Decline", size = ControlSize.Medium, style = ControlStyle.Warning,
            onClick = { screen.rejectInvite(invite.inviteId) },
        )
        // Decline passes only the id, while Accept also hands over the realm name.
        TextButton(
            "Accept", size = ControlSize.Medium, style = ControlStyle.Success,
            onClick = { screen.acceptInvite(invite.inviteId, invite.realmName) },
        )
    }
}

/** The inviting owner's head, looked up by owner name. */
@Composable
private fun InviteHead(invite: class_4871, size: Dp) {
    val context = LocalRealmsContext.current
    val owner = invite.worldOwnerUuid.toString()
    // The lookup reruns only when the organic key changes; a null result from imageFor is
    // remembered like any other.
    val image = remember(organic(invite.worldOwnerName, owner)) { context.services.organicIcons.imageFor(invite.worldOwnerName, owner) }
    // The painter is rebuilt from the cached image on each composition, and a null image leads to
    // the placeholder branch.
    val painter = image?.let { context.services.renderWorkspace.bitmap(it) }
    if (painter != null) {
        Image(painter = painter, contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(RealmsOries.icons.iconRadius)))
    } else {
        // The gradient runs from card1 brightened by 0.15 at the top down to plain card1. It is
        // clipped to the same radius as a real head so both cases line up.
        val fallback = Theme.card1
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(RealmsOries.icons.iconRadius))
                .background(Brush.verticalGradient(listOf(fallback.brighter(0.15f), fallback))),
            contentAlignment = Alignment.Center,
        ) { Text("?", scale = TextScale.Body) }
    }
}
