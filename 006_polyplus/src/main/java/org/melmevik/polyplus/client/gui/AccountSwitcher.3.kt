package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts

/** One account row: head, name, status line and the actions that apply to it. Carries its role (a clickable row)
 *  and whether it is current, so a screen reader announces "name, account, active". */
@Composable
private fun AccountRow(state: AccountsPanelState, account: OneLauncherAccounts.Account) {
    val actions = state.actions
    val theme = OneConfigTheme.current
    val hover = rememberHoverState()
    // The confirm flag lives only in this row's remembered state, so each row confirms on its own.
    val confirmRemove = remember { mutableStateOf(false) }
    // A row counts as busy while its own account is refreshing or while it is the state's pending
    // account. The spinner then replaces every action in the row.
    val busy = actions.refreshingId == account.id || state.pendingId == account.id
    val idle = actions.idle
    val shape = OneConfigTheme.shape(CustomizeKit.rowRadius)
    val kind = if (account.microsoft) "Microsoft" else "Offline"
    // The subtitle carries the state: "Offline" / "Microsoft"; the busy message while its account works; a
    // warning "Signed out. Sign in again." for one that expired; "Remove?" mid-confirm.
    val subtitle = when {
        // Order matters here: "Remove?" outranks the busy message, which outranks the expiry
        // warning.
        confirmRemove.value -> "Remove?"
        // actions.busy may be null, in which case the plain account kind shows instead.
        busy -> actions.busy ?: kind
        account.expired -> "Signed out. Sign in again to play online."
        else -> kind
    }
    // An expired row that is busy shows its busy message in the normal secondary colour, not the
    // danger colour.
    val warn = confirmRemove.value || (account.expired && !busy)
    // Clicking the row switches to this account. It is disabled on the active account, while any
    // account is busy, and during the remove confirm.
    Row(
        modifier = Modifier.fillMaxWidth().height(CustomizeKit.rowHeight)
            .graphicsLayer {
                // Rows dim while another account is busy; the busy row stays fully lit.
                alpha = if (idle || busy) 1f else 0.5f
            }
            .hoverable(hover.interactionSource)
            .selectableRow(  // the whole row is one switch target, announced with the account and its state
                false,
                onClick = { state.switchTo(account) },
                label = "${account.username}, $kind account" + if (account.active) ", active" else "",
                shape = shape,
                enabled = idle && !account.active && !confirmRemove.value,
                role = A11yRole.Button,
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The player head, shaped like the heads in the sections around it.
        PlayerHead(
            uuid = account.id,
            size = HEAD_SIZE,
            modifier = Modifier,
            shape = headShape(HEAD_SIZE),
        )
        // The weight makes the text column take the leftover width, keeping the icons at the end
        // and letting long names ellipsize.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = account.username,
                color = theme.textColor,
                style = theme.typography.body.copy(fontWeight = if (account.active) FontWeight.Medium else FontWeight.Normal),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = subtitle,
                color = if (warn) SocialDangerText else theme.textColorSecondary,
                style = theme.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }

        // The row's actions: a spinner while its account is busy; the two-step remove confirm; otherwise the
        // sign-in button for a refreshable expired account or a refresh icon on hover, then the trash icon on
        // hover or a resting tick on the current account.
        if (busy) {
            // Just the accent spinner while its account is busy.
            Spinner(color = OneConfigTheme.accent)
        } else if (confirmRemove.value) {
            // The two-step confirm: a tick to confirm the removal and an x to step out.
            RowIcon("check", "Remove ${account.username}", SocialDangerText, enabled = idle,
                onClick = {
                    confirmRemove.value = false
                    state.removeAccount(account)
                })
            // The cancel icon is enabled even when not idle, so a pending confirm can always be
            // dismissed.
            RowIcon("x-close", "Keep ${account.username}", theme.textColorSecondary, enabled = true,
                onClick = { confirmRemove.value = false })
        } else {
            // This shows without hover and takes precedence over the hover refresh icon. An
            // expired account that is not refreshable gets only the warning text.
            if (account.expired && account.refreshable) {
                // Expired: offer to sign in again.
                TextButton(
                    text = "Sign in again",
                    onClick = { state.refresh(account) },
                    size = ControlSize.Compact,
                    enabled = idle,
                )
            } else if (hover.hovered && account.refreshable) {
                // Live: a manual refresh on hover.
                RowIcon("refresh-cw-01", "Refresh ${account.username}", theme.textColorSecondary, enabled = idle,
                    onClick = { state.refresh(account) })
            }
            // On hover, a trash icon starts the two-step removal: the row's subtitle flips to "Remove?" and the
            // confirm and cancel icons appear.
            if (hover.hovered) {
                // On hover the trash replaces the resting tick and sits alongside any sign-in or
                // refresh control.
                RowIcon("trash-01", "Remove ${account.username}", theme.textColorSecondary, enabled = idle,
                    onClick = { confirmRemove.value = true })
            } else if (account.active) {
                // A resting accent tick on the current account.
                LobbyIcon("check", OneConfigTheme.accent, 18.dp)
            }
        }
    }
}
