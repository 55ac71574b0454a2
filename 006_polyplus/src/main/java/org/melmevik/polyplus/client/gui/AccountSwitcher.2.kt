package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.social.GalaAccountData
import org.melmevik.polyplus.client.social.GalaAccountService

// One Gala account row: avatar, name, status line and the switch / sign-out actions.
@Composable
private fun GalaAccountRow(state: AccountsPanelState, account: GalaAccountData) {
    val theme = OneConfigTheme.current
    val hover = rememberHoverState()
    // Sign-out takes two clicks: this flag, local to the row, is armed by the sign-out icon and
    // cleared by either confirmation icon.
    var confirmSignOut by remember { mutableStateOf(false) }
    val shape = OneConfigTheme.shape(CustomizeKit.rowRadius)
    // While confirming, the status line is replaced by the prompt, drawn in the danger colour
    // below.
    val sub = if (confirmSignOut) "Sign out?"
    else "Gala Account • ${NexGemsService.balance} NexGems"

    // Screen readers hear the row as a button labelled "<username>, Gala account"; the real
    // actions are on the icons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CustomizeKit.rowHeight)
            .hoverable(hover.interactionSource)
            .selectableRow(
                false, { }, "${account.username}, Gala account",
                shape, true, role = A11yRole.Button
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar image, falling back to a generated head while none is loaded
        val cover = rememberRemoteImage(account.avatarUrl)
        // Clipping here makes the cropped image follow the same head shape as the generated
        // fallback.
        Box(
            Modifier.size(HEAD_SIZE).clip(headShape(HEAD_SIZE)),
            contentAlignment = Alignment.Center,
        ) {
            if (cover != null) {
                Image(
                    cover, "Gala profile picture", Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                PlayerHead(
                    seed = seedOf(account.username),
                    size = HEAD_SIZE,
                    shape = headShape(HEAD_SIZE),
                )
            }
        }

        // Taking the remaining width keeps the icons at full size and lets long names and status
        // text end in an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Prefixes "@" only when missing, so "alex" shows as "@alex" and "@alex" stays as is.
            Text(
                text = if (account.username.startsWith("@")) account.username else "@${account.username}",
                color = theme.textColor,
                style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = sub,
                color = if (confirmSignOut) socialDangerText else OneConfigTheme.accent,
                style = theme.typography.small,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        // The confirmation branch is checked before hover, so the prompt and its icons stay
        // visible even after the pointer leaves the row.
        if (confirmSignOut) {
            RowIcon(
                icon = "check", label = "Sign out", tint = socialDangerText,
                enabled = true,
            ) {
                // The flag is cleared before signing out so that, if this row is still shown
                // afterwards, it returns to the normal status line.
                confirmSignOut = false
                GalaAccountService.signOut()
            }
            RowIcon(
                icon = "x-close", label = "Stay signed in", tint = theme.textColorSecondary,
                enabled = true,
            ) { confirmSignOut = false }
        } else if (hover.hovered) {
            RowIcon(
                icon = "refresh-cw-01",
                label = "Switch Gala account", tint = theme.textColorSecondary,
                enabled = true,
            ) { GalaAccountService.startBrowserLogin() }
            RowIcon(
                icon = "log-out-04", label = "Sign out", tint = theme.textColorSecondary,
                enabled = true,
            ) { confirmSignOut = true }
        } else {
            // Idle - accent check mark
            LobbyIcon("check", color = OneConfigTheme.accent, size = 18.dp)
        }
    }
}
