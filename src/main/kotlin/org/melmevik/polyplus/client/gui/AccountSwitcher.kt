/*
 * Builds the account manager modal and its pages. AccountSwitcherContent wraps an AccountActions
 * instance in an AccountsPanelState, reloads the actions once and routes Escape and the header's
 * back arrow through state.back(), closing the modal when there is nothing to step back to.
 * AccountSwitcherContentBody draws a scrim that closes on click, a card that swallows clicks, an
 * optional live player preview and the header. AccountsPanelContent then switches between the
 * Home, Microsoft, offline and online-services pages. The rows read GalaAccountService,
 * NexGemsService and DiscordLink directly, and each row keeps its own remembered confirm flag for
 * two-step sign-out, removal or unlinking.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageSwitch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import androidx.compose.runtime.collectAsState
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle
import org.melmevik.polyplus.client.social.DiscordLink
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHeader
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.screens.shellModalSize
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.polyplus.client.launcher.MicrosoftAuth
import org.melmevik.polyplus.client.network.http.responses.LinkedAccountInfo
import androidx.compose.foundation.text.selection.SelectionContainer
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.oneconfig.api.ui.v1.components.TextField

/**
 * Edge of the square slot each row's head or avatar is drawn in; the skeleton head block and the
 * Discord icon box use the same slot, so all rows line up.
 */
private val HEAD_SIZE = 28.dp
/**
 * Upper bound on the preview's width, applied after the preview takes its share of the card width
 * in AccountSwitcherContentBody.
 */
private val PREVIEW_MAX_WIDTH = 320.dp
/**
 * Corner radius handed to panel() for the modal card.
 */
private val CARD_RADIUS = 20.dp

/**
 * Fraction of the card width for the preview; the body passes the same 0.38 directly to
 * fillMaxWidth.
 */
private const val PREVIEW_SHARE = 0.38f
/**
 * Skeleton and spinner tuning: placeholder row count, pulse period in ms, the low and high fill
 * alpha, and the spinner's turn period in ms; SkeletonRow and Spinner use the same figures as
 * literals.
 */
private const val SKELETON_ROWS = 2
private const val SKELETON_MS = 700
private const val SKELETON_LOW = 0.06f
private const val SKELETON_HIGH = 0.14f
private const val SPIN_MS = 800

@Composable
fun rememberAccountsPanelState(): AccountsPanelState {
    // The state is remembered against this actions instance, so a different AccountActions
    // produces a fresh AccountsPanelState, while recompositions with the same one keep the current
    // page.
    val actions = rememberAccountActions()
    return remember(actions) { AccountsPanelState(actions) }
}

@Composable
fun AccountsPanelContent(state: AccountsPanelState) {
    // The effect below is keyed on four action values; when any of them changes, the old effect is
    // cancelled and a new one calls state.sync(), letting the state pick its page from the new
    // values.
    val actions = state.actions
    // Re-sync the shown page whenever the action state changes.
    LaunchedEffect(actions.busy, actions.loginSession, actions.offlineEntry, actions.error) {
        state.sync()
    }
    // PanelPageSwitch receives the page to draw through `show`, and the direction through
    // `forward`; the lambda maps that page to its composable via accountsPanelPage.
    PanelPageSwitch(target = state.page, forward = state.forward) { show ->
        accountsPanelPage(state, show)
    }
}

@Composable
fun AccountSwitcherContent(actions: AccountActions, onClose: () -> Unit) {
    // Remembered against actions, so reopening with the same actions keeps this state object;
    // close() resets it before the modal goes away.
    val state = remember(actions) { AccountsPanelState(actions) }

    // Keyed on Unit, so the reload runs once when this enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { actions.reload() }

    // reset() runs before onClose, so the state is cleared even when onClose removes this
    // composable right away.
    val close = remember(state, onClose) {
        {
            state.reset()
            onClose()
        }
    }
    // back() reports whether it could step back a page; when it returns false, the whole modal
    // closes instead.
    val back = remember(state, close) {
        { if (!state.back()) close() }
    }
    // Escape uses the same back path as the header arrow: a sub-page steps back first, and only a
    // press that back() cannot handle closes the modal.
    EscapeCloses(back)

    // Everything inside is laid out under the density from scaledDensity(1.3f), so dp and sp sizes
    // in the panel are scaled by that factor.
    CompositionLocalProvider(LocalDensity provides scaledDensity(1.3f)) {
        AccountSwitcherContentBody(close, actions, state)
    }
}

@Composable
private fun AccountsHome(state: AccountsPanelState) {
    val actions = state.actions
    // Read on each composition from the config object; when hideMainMenuAltManager is set, the
    // Minecraft accounts section is left out of Home.
    val showAccounts = !PolyPlusMainMenuConfig.hideMainMenuAltManager
    PanelPageColumn {
        accountsHomePage(showAccounts, state, actions)
    }
}

// One Gala account row: avatar, name, status line and the switch / sign-out actions.
@Composable
private fun GalaAccountRow(state: AccountsPanelState, account: GalaAccountData) {
    val theme = OneConfigTheme.current
    val hover = rememberHoverState()
    // Per-row flag for the two-step sign-out; it lives only while this row is in composition.
    var confirmSignOut by remember { mutableStateOf(false) }
    val shape = OneConfigTheme.shape(CustomizeKit.rowRadius)
    // The status line turns into the sign-out question while confirming; otherwise it shows the
    // current NexGems balance from NexGemsService.
    val sub = if (confirmSignOut) "Sign out?"
    else "Gala Account • ${NexGemsService.balance} NexGems"

    // The row itself gets a no-op click, so it is announced as a button but only the trailing
    // icons act.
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
        Box(
            Modifier.size(HEAD_SIZE).clip(headShape(HEAD_SIZE)),
            contentAlignment = Alignment.Center,
        ) {
            // While rememberRemoteImage returns null, a generated head seeded from the username
            // stands in for the avatar.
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

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Adds a leading "@" only when missing: "alex" shows as "@alex", and "@alex" stays as
            // it is.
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

        // Trailing controls by priority: the confirm pair while confirming wins over hover, the
        // hover pair comes next, and the accent check is the idle state.
        if (confirmSignOut) {
            RowIcon(
                icon = "check", label = "Sign out", tint = socialDangerText,
                enabled = true,
            ) {
                // The flag is cleared before signing out, so the row does not reopen in confirm
                // mode if it stays on screen.
                confirmSignOut = false
                GalaAccountService.signOut()
            }
            RowIcon(
                icon = "x-close", label = "Stay signed in", tint = theme.textColorSecondary,
                enabled = true,
            ) { confirmSignOut = false }
        } else if (hover.hovered) {
            // Switching starts a new browser login through GalaAccountService without signing out
            // first.
            RowIcon(
                icon = "refresh-cw-01",
                label = "Switch Gala account", tint = theme.textColorSecondary,
                enabled = true,
            ) { GalaAccountService.startBrowserLogin() }
            // The first tap only arms the confirm; signOut runs from the check icon in the branch
            // above.
            RowIcon(
                icon = "log-out-04", label = "Sign out", tint = theme.textColorSecondary,
                enabled = true,
            ) { confirmSignOut = true }
        } else {
            // Idle - accent check mark
            LobbyIcon("check", tint = OneConfigTheme.accent, size = 18.dp)
        }
    }
}

/** One account row: head, name, status line and the actions that apply to it. Carries its role (a clickable row)
 *  and whether it is current, so a screen reader announces "name, account, active". */
@Composable
private fun AccountRow(state: AccountsPanelState, account: OneLauncherAccounts.Account) {
    val actions = state.actions
    val theme = OneConfigTheme.current
    val hover = rememberHoverState()
    val confirmRemove = remember { mutableStateOf(false) }
    // The row counts as busy when the actions report this id refreshing or when the panel state
    // holds it as the pending id, for example during a switch to it.
    val busy = actions.refreshingId == account.id || state.pendingId == account.id
    val idle = actions.idle
    val shape = OneConfigTheme.shape(CustomizeKit.rowRadius)
    val kind = if (account.microsoft) "Microsoft" else "Offline"
    // The subtitle carries the state: "Offline" / "Microsoft"; the busy message while its account works; a
    // warning "Signed out. Sign in again." for one that expired; "Remove?" mid-confirm.
    val subtitle = when {
        confirmRemove.value -> "Remove?"
        // While busy, the row shows the actions' busy message; when that message is null, it falls
        // back to the account kind.
        busy -> actions.busy ?: kind
        account.expired -> "Signed out. Sign in again to play online."
        else -> kind
    }
    // Red while confirming, or for an expired account that is not busy; an expired row that is
    // working shows its busy text in the normal colour.
    val warn = confirmRemove.value || (account.expired && !busy)
    // Switching by clicking the row is enabled only when nothing is busy, the account is not
    // already active and no remove confirm is open; the alpha layer keeps the working row lit
    // while the others fade to half.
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
        // The weight lets the text column take the free width, pushing the trailing controls to
        // the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = account.username,
                color = theme.textColor,
                style = theme.typography.body.copy(fontWeight = if (account.active) FontWeight.Medium else FontWeight.Normal),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Uses the warn flag computed above, so the colour and the subtitle branch stay in
            // step.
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
                    state.remove(account)
                })
            // Cancelling stays enabled even while another account works, so an armed removal can
            // always be backed out; the confirming check needs idle.
            RowIcon("x-close", "Keep ${account.username}", theme.textColorSecondary, enabled = true,
                onClick = { confirmRemove.value = false })
        } else {
            // An expired, refreshable account shows the sign-in button whether or not it is
            // hovered; a live refreshable one shows a refresh icon only on hover, and a
            // non-refreshable account gets neither.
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
                // On hover, the trash icon takes the place of the active account's tick, so the
                // current account can also start a removal.
                RowIcon("trash-01", "Remove ${account.username}", theme.textColorSecondary, enabled = idle,
                    onClick = { confirmRemove.value = true })
            } else if (account.active) {
                // A resting accent tick on the current account.
                LobbyIcon("check", OneConfigTheme.accent, 18.dp)
            }
        }
    }
}

@Composable
private fun DiscordRow() {
    // The refresh below is keyed on the local player's UUID, so it runs when the row appears and
    // again after the signed-in player changes.
    val uuid = ClientPlatform.localPlayerUuid()
    LaunchedEffect(uuid) { DiscordLink.refresh() }

    // Observes DiscordLink.state, so the row recomposes on each new value.
    val state by DiscordLink.state.collectAsState()

    val link = state.link
    var confirmUnlink by remember { mutableStateOf(false) }

    // When the link disappears, a half-finished unlink confirm is dropped, so a later link does
    // not start out armed.
    LaunchedEffect(link) {
        if (link == null) confirmUnlink = false
    }

    // label() is called inside DiscordLink's scope because that is where the extension is defined.
    val name = link?.let { with(DiscordLink) { it.label() } }
    val signedOut =
        state.unavailable == DiscordLink.Unavailable.SignedOut

    // Order matters: a signed-out state hides everything else, then waiting, unlinking and
    // confirming come before the linked name. For example, a linked "alex" shows "@alex", but
    // "Unlinking..." while the unlink runs.
    val subtitle = when {
        signedOut -> "Couldn't connect to Gala Client"
        state.waiting -> "Finish in your browser"
        state.unlinking -> "Unlinking..."
        confirmUnlink -> "Unlink?"
        name != null -> if (name.startsWith("@")) name else "@$name"
        !state.loaded -> "Checking..."
        else -> "Not linked"
    }

    // The subtitle turns red while confirming an unlink or when the Gala Client cannot be reached.
    ServiceRow("Discord", subtitle, confirmUnlink || signedOut) {
        // Signed out: only an "Unavailable" caption is drawn, and the return leaves the trailing
        // lambda without the pill.
        if (signedOut) {
            LobbyText("Unavailable" , theme().t2)
            return@ServiceRow
        }

        val unlinking = state.unlinking
        val confirmingUnlink = confirmUnlink
        // The pill is disabled during an unlink, and also before the first load when no link is
        // known yet.
        val clickable = !unlinking && (link != null || state.loaded)

        LobbyPill(
            text = if (link != null) { // linked
                if (confirmingUnlink) "Really unlink?" else "Unlink"
            } else if (state.waiting) "Waiting..."
            else "Link account",
            enabled = clickable,
            destructive = link != null && confirmingUnlink,
            onClick = {
                if (state.waiting) {
                    DiscordLink.cancelLink()
                } else if (link != null) {
                    if (confirmUnlink) {
                        DiscordLink.unlink()
                        confirmUnlink = false
                    } else {
                        confirmUnlink = true
                    }
                } else {
                    DiscordLink.startLink()
                }
            }
        )
    }

    // joining the server should only be an option if the player is not connected to discord yet.
    if (link == null && state.loaded && !signedOut) {
        // The toggle only writes the choice to DiscordLink; its checked value comes back through
        // the observed state.
        PanelToggle(
            label = "Join the Gala Discord",
            checked = state.joinServer,
            onCheckedChange = {
                DiscordLink.setJoinServer(it)
            }
        )
    }
}

@Composable
private fun ConnectedRows(state: AccountsPanelState) {
    // availability is checked again whenever the consent version changes
    val online = remember(state.consentVersion) { DiscordLink.available() }
    // Without online services, the row leads to the OnlineServices consent page and shows a hint;
    // the Discord row is not composed at all.
    if (!online) {
        DrillRow(
            "globe-01",
            "Turn on online services",
            null,
            onClick = { state.open(AccountsPage.OnlineServices) },
        )
        PanelHint("Linking Discord needs online services.")
        return
    }

    DiscordRow()
}

/**
 * One service row: icon, single-line title and subtitle (danger color when [warn]),
 * and a [trailing] slot. [enabled] drives the row's graphics layer.
 */
@Composable
private fun ServiceRow(
    title: String,
    subtitle: String,
    warn: Boolean,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit,
) {
    // The icon slot holds the Discord glyph for every caller, whatever the title.
    val theme = OneConfigTheme.current
    Row(
        Modifier.fillMaxWidth().height(CustomizeKit.rowHeight)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(HEAD_SIZE), contentAlignment = Alignment.Center) {
            LobbyIcon("discord", theme.textColor, 20.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title,
                 color = theme.textColor, style = theme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
                 softWrap = false)
            Text(subtitle,
                 color = if (warn) socialDangerText else theme.textColorSecondary,
                 style = theme.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
                 softWrap = false)
        }
        // Drawn last, after the weighted text column, so the trailing control sits at the right
        // edge.
        trailing()
    }
}

/** Microsoft sign-in page. */
@Composable
private fun MicrosoftPage(state: AccountsPanelState) {
    val actions = state.actions
    val theme = OneConfigTheme.current
    // A non-null session means a device-code sign-in is under way.
    val session = actions.loginSession
    PanelPageColumn {
        // Start a sign-in when none is pending, otherwise offer to cancel it.
        if (session == null) {
            // This button is only enabled while nothing is busy; its text changes when an earlier
            // Microsoft add is still pending.
            OneFilledButton(
                if (actions.pendingMicrosoftAdd) "Complete the first sign-in first"
                else "Sign in through your Microsoft account's browser",
                enabled = actions.idle
            ) { actions.addMicrosoft() }
        } else {
            // Cancelling stays enabled even while the actions are busy, so a stuck sign-in can be
            // stopped.
            OneOutlinedButton("Cancel Sign In", enabled = true) { actions.cancelLogin() }
        }

        session?.let {
            // The code the user enters on the Microsoft page, shown only while the session exists.
            Text(it.userCode, color = theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        AccountError(actions.error, null)
    }
}

/** Offline mode: a username only. */
@Composable
private fun OfflinePage(state: AccountsPanelState) {
    val actions = state.actions
    // The field text is local to the page and starts empty each time the page is composed anew.
    var username by remember { mutableStateOf("") }
    // Outcome of the last submit; null until something has been submitted.
    var submitted by remember { mutableStateOf<Boolean?>(null) }

    val trimmed = username.trim()
    // 3-16 characters of ASCII letters, digits and underscore only.
    val validChars = trimmed.all { (it.isLetterOrDigit() && it < '\u0080') || it == '_' }
    val valid = trimmed.length in 3..16 && validChars
    val idle = actions.idle

    // Remembered against its inputs, so Enter and the button both call a lambda that sees the
    // current name and idle flag; it clears the last outcome before handing the name to
    // addOffline.
    val submit = remember(valid, idle, trimmed, actions) {
        { if (valid && idle) {
            submitted = null
            actions.addOffline(trimmed)
        } }
    }

    PanelPageColumn {
        val theme = OneConfigTheme.current
        // Any edit clears the last submit outcome, so the notice below disappears once the name
        // changes.
        OneField(
            label = "Username",
            value = username,
            onValueChange = { username = it; submitted = null },
            placeholder = "Steeve",
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            onEnter = submit
        )
        // A failed submit replaces the add button with an explanatory notice and a small drawn
        // badge.
        if (submitted == false) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Water Loo confirms you in the password handshake, so it cannot use this account.", color = theme.textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                // Two filled circles: one spanning the box in the border colour and a small dot in
                // the text colour. At 11 dp the radii are 5.5 dp and about 0.69 dp.
                Canvas(modifier = Modifier.size(11.dp)) {
                    drawCircle(color = theme.border, radius = size.minDimension / 2f)
                    drawCircle(color = theme.textSecondary, radius = size.minDimension / 16f)
                }
            }
        }
        AccountError(actions.error, null)
        // The add button is hidden while the notice for a failed submit is shown.
        if (submitted != false) {
            OneFilledButton("Add Account", enabled = valid && idle, onClick = submit)
        }
    }
}

/** Error explanation as plain danger-coloured text, followed by bulleted steps. */
@Composable
private fun AccountError(error: String?, steps: List<String>?) {
    // Nothing is drawn when there is no error and the steps are null or empty; steps alone still
    // render without an error line.
    if (error == null && steps.isNullOrEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        error?.let { DangerText(it) }
        // Each step gets a bullet prefix and the dimmed style.
        steps?.forEach { DangerText("\u2022 $it", secondary = true) }
    }
}

/** A small full-width caption in the danger colour, dimmed when secondary. */
@Composable
private fun DangerText(text: String, secondary: Boolean = false) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = (if (secondary) socialDangerText.copy(alpha = 0.8f) else socialDangerText),
        style = OneConfigTheme.current.typography.small,
    )
}

/** A small inline busy indicator: a spinner and a caption. */
@Composable
private fun BusyLine(text: String) {
    // Padded like the rows, so the spinner lines up with their content.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(color = OneConfigTheme.accent)
        Text(
            text,
            color = OneConfigTheme.current.textColorSecondary,
            style = OneConfigTheme.current.typography.small,
        )
    }
}

@Composable
private fun Spinner(color: Color, size: Dp = 16.dp) {
    // One full turn every 800 ms, repeated forever.
    val angle by Motion.animateInfiniteFloat(
        0f,
        360f,
        infiniteRepeatable(tween(800, easing = LinearEasing)),
    )
    // The rotation is linear from 0 to 360 degrees; 400 ms into a turn the icon is at 180 degrees.
    LobbyIcon(name = "loading-02", tint = color, size = size, modifier = Modifier.rotate(angle))
}

@Composable
private fun RowIcon(icon: String, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    // The icon name maps to an asset path: "check" loads assets/polyplus/mainmenu/check.svg. The
    // button is 28 dp with a 16 dp glyph, matching the head slot.
    IconButton(
        svgAsset = "assets/polyplus/mainmenu/$icon.svg",
        contentDesc = label,
        onClick = onClick,
        enabled = enabled,
        tint = tint,
        buttonSize = 28.dp,
        svgSize = 16.dp,
    )
}

private fun copyToClipboard(text: String) {
    // runCatching swallows any exception from the clipboard call, so a failed copy has no visible
    // effect.
    runCatching { Minecraft.getInstance().keyboardHandler.setClipboard(text) }
}

@Composable
private fun accountsPanelPage(state: AccountsPanelState, page: AccountsPage) = when (page) {
    AccountsPage.Home -> AccountsHome(state)
    AccountsPage.AddMicrosoft -> MicrosoftPage(state)
    AccountsPage.AddOffline -> OfflinePage(state)
    AccountsPage.OnlineServices -> PanelPageColumn {
        // Dismissing steps back a page; accepting is passed to state.consentGiven.
        ConsentStep(
            reason = "Linking Discord needs online services.",
            modifier = Modifier.fillMaxWidth(),
            onDismiss = { state.back() },
            onAccepted = state::consentGiven,
        )
    }
}

@Composable
private fun accountsHomeGalaSection(state: AccountsPanelState, actions: AccountActions) {
    val account = GalaAccountService.account
    // The account row is shown only for a signed-in account with a non-blank username; anything
    // else falls back to the sign-in drill row.
    if (account != null && account.signedIn && account.username.isNotBlank()) {
        GalaAccountRow(state, account)
    } else {
        // While a browser login runs, the drill row shows a loading icon and the login status, and
        // tapping it cancels; otherwise it shows the last error or the default tagline, and
        // tapping starts a login.
        val working = GalaAccountService.isLoggingIn
        DrillRow(
            icon = if (working) "loading-02" else "user-plus-01",
            title = if (working) "Finish in browser..." else "Sign in with Gala account",
            desc = if (working) GalaAccountService.loginStatus else (GalaAccountService.errorMessage ?: "Link cosmetics, wardrobe & NexGems"),
            onClick = {
                if (working) GalaAccountService.cancelBrowserLogin() else GalaAccountService.startBrowserLogin()
            },
            enabled = actions.idle,
        )
    }
}

@Composable
private fun ColumnScope.accountsHomeMinecraftSection(state: AccountsPanelState, actions: AccountActions) {
    val accounts = actions.accounts
    // A null list means accounts are not loaded yet, so two pulsing placeholders stand in; an
    // empty list gets a hint instead.
    if (accounts == null) {
        repeat(2) { SkeletonRow() }
    } else if (accounts.isEmpty()) {
        PanelHint("No accounts yet. Add one below.")
    } else {
        // Each row is keyed by account id, so a row's hover and remove-confirm state stays with
        // its account when the list changes order.
        accounts.forEach { key(it.id) { AccountRow(state, it) } }
    }
    // The error and its steps are shown here only while Home is the current page.
    if (state.page == AccountsPage.Home) AccountError(actions.error, actions.errorSteps)
    // Both add entries are disabled while the actions are busy.
    DrillRow("globe-01", title = "Add Microsoft account", desc = null, onClick = { state.open(AccountsPage.AddMicrosoft) }, enabled = actions.idle)
    DrillRow("user-plus-01", title = "Add offline account", desc = null, onClick = { state.open(AccountsPage.AddOffline) }, enabled = actions.idle)
}

@Composable
private fun ColumnScope.accountsHomeConnectedSection(state: AccountsPanelState) {
    // The consent check and the Discord row come before a fixed hint.
    ConnectedRows(state)
    PanelHint("More connections are coming.")
}

@Composable
private fun ColumnScope.accountsHomePage(showAccounts: Boolean, state: AccountsPanelState, actions: AccountActions) {
    // The Gala section comes first without a divider; the Minecraft section appears only when the
    // alt manager is shown.
    PanelSection("Gala account", divider = false) { accountsHomeGalaSection(state, actions) }
    if (showAccounts) PanelSection("Minecraft accounts", divider = true) { accountsHomeMinecraftSection(state, actions) }
    PanelSection("Connected", divider = true) { accountsHomeConnectedSection(state) }
}

// Dims the row while another account action is running.
private fun Modifier.accountRowAlpha(idle: Boolean, rowWorking: Boolean, theme: OneConfigUITheme) =
    graphicsLayer { alpha = if (!idle && !rowWorking) theme.disabledAlpha else 1.0f }

/**
 * The confirm flag is cleared before removal, in the same order as the inline handler in
 * AccountRow.
 */
private fun accountRowConfirmRemove(state: AccountsPanelState, account: OneLauncherAccounts.Account, confirmRemove: MutableState<Boolean>) {
    confirmRemove.value = false
    state.remove(account)
}

/** A non-interactive placeholder row with a pulsing fill. */
@Composable
private fun SkeletonRow() {
    // The fill alpha goes from 0.06 to 0.14 over 700 ms and back in reverse, so one full pulse
    // takes 1400 ms.
    val pulse by Motion.animateInfiniteFloat(
        initialValue = 0.06f,
        targetValue = 0.14f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
    )
    // The fill is the theme text colour at the pulsing alpha, so the placeholder follows light and
    // dark themes.
    val fill = OneConfigTheme.current.textColor.copy(alpha = pulse)
    val bar = OneConfigTheme.shape(4.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(CustomizeKit.rowHeight)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // head block
        Box(
            Modifier
                .size(HEAD_SIZE)
                .clip(headShape(HEAD_SIZE))
                .background(fill),
        )
        // The column has no weight, so the bars keep their fixed widths of 120 dp and 70 dp.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier.width(120.dp).height(10.dp).clip(bar).background(fill)) // name bar
            Box(Modifier.width(70.dp).height(8.dp).clip(bar).background(fill))   // subtitle bar
        }
    }
}

@Composable
private fun AccountSwitcherContentBody(close: () -> Unit, actions: AccountActions, state: AccountsPanelState) {
    // The scrim's click uses its own interaction source and a null indication, so clicking outside
    // the card closes without a ripple.
    val blocker = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(socialWindowScrim)
            .notFocusable()
            .clickable(blocker, null) { close() },
        contentAlignment = Alignment.Center,
    ) {
        // The card's no-op click consumes clicks inside it, so they do not reach the scrim and
        // close the modal.
        val cardBlocker = remember { MutableInteractionSource() }
        Row(
            Modifier.shellModalSize().panel(CARD_RADIUS).notFocusable().clickable(cardBlocker, null) {},
            verticalAlignment = Alignment.Top,
        ) {
            // The preview and its divider follow the same config flag as the Minecraft accounts
            // section.
            if (!PolyPlusMainMenuConfig.hideMainMenuAltManager) {
                // Restart the preview when the active account changes.
                val active = actions.accounts?.firstOrNull { it.active }?.id
                // Keying on the active id rebuilds the preview after a switch; the id is null
                // while accounts are unloaded or none is active.
                key(active) {
                    // The preview takes 38% of the card width, capped at 320 dp: a 700 dp card
                    // gives 266 dp, and a 1000 dp card gives 380 dp, capped to 320.
                    PlayerPreview(
                        Modifier.fillMaxWidth(0.38f).widthIn(max = PREVIEW_MAX_WIDTH).fillMaxHeight(),
                        PlayerPreviewSource.LocalLive,
                        scale = 0.35f,
                        rotationDegrees = 202.9f,
                        showGlow = true,
                    )
                }
                Divider(vertical = true)
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
                Announce("Accounts")
                // On Home, no back action is passed, so the header offers only close; the other
                // pages step back through state.back().
                PanelHeader(state.page.title, close, if (state.page == AccountsPage.Home) null else ({ state.back() }))
                // Weighted so the page area fills the height left below the header.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    AccountsPanelContent(state)
                }
            }
        }
    }
}

// Trailing control of the Discord row, picked from the sign-in and link state.
@Composable
private fun DiscordRowContent(
    link: LinkedAccountInfo?,
    signedOut: Boolean,
    state: State<DiscordLink.State>,
    confirmUnlink: MutableState<Boolean>,
) {
    val c = OneConfigTheme.current
    // The first matching branch wins: the signed-out retry, then cancel while waiting, a spinner
    // during unlink, the confirm pair, unlink, link once loaded, and finally a spinner while the
    // state loads.
    when {
        signedOut -> TextButton("Retry", { DiscordLink.refresh() }, size = ControlSize.Compact)
        state.value.waiting -> TextButton("Cancel", { DiscordLink.cancelLink() }, size = ControlSize.Compact)
        state.value.unlinking -> Spinner(OneConfigTheme.accent)
        // The inline confirm only shows for a linked account.
        confirmUnlink.value && link != null -> {
            // The flag is cleared before unlink is called, so the pair disappears at once.
            RowIcon("check", "Unlink Discord", socialDangerText, true) {
                confirmUnlink.value = false
                DiscordLink.unlink()
            }
            RowIcon("x-close", "Keep Discord linked", c.textColorSecondary, true) {
                confirmUnlink.value = false
            }
        }
        link != null -> TextButton("Unlink", { confirmUnlink.value = true }, size = ControlSize.Compact)
        state.value.loaded ->
            TextButton("Link", { DiscordLink.startLink() }, style = ControlStyle.Primary, size = ControlSize.Compact)
        else -> Spinner(c.textColorSecondary)
    }
}

private fun ServiceRowGraphicsLayer(
    c: OneConfigUITheme,
    enabled: Boolean,
    graphicsLayer: GraphicsLayerScope,
) {
    // Writes the alpha straight into the given layer scope: full when enabled, the theme's
    // disabled alpha otherwise.
    graphicsLayer.alpha = if (enabled) 1f else c.disabledAlpha
}

// User code shown large and bold, with wider letter spacing.
@Composable
private fun MicrosoftUserCodeText(session: MicrosoftAuth.MicrosoftLoginSession, c: OneConfigUITheme) {
    // 26 sp bold with 2 sp letter spacing, centred, so the code is easy to read and type.
    Text(
        session.userCode,
        style = c.typography.body.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
        alignment = TextAlign.Center,
    )
}

@Composable
private fun MicrosoftVerificationUriText(session: MicrosoftAuth.MicrosoftLoginSession, c: OneConfigUITheme) {
    // Full width in the accent colour, so a long address wraps inside the page.
    Text(session.verificationUri, Modifier.fillMaxWidth(), color = OneConfigTheme.accent, style = c.typography.small)
}

// Microsoft sign-in page content: the sign-in hint, the code and link, the action buttons,
// and the busy or error state.
@Composable
private fun ColumnScope.MicrosoftPageContent(
    microsoftSession: MicrosoftAuth.MicrosoftLoginSession?,
    actions: AccountActions,
    state: AccountsPanelState,
    theme: OneConfigUITheme,
) {
    // While a session exists, the page shows its code and link; without one, it shows the busy
    // state or the reason the sign-in ended.
    if (microsoftSession != null) {
        // Sign-in in progress: show the code and the buttons to copy it or open the page.
        PanelHint("We opened the Microsoft sign-in page in your browser. Finish there and you'll come back here.")
        Box(
            Modifier.fillMaxWidth().card(12.dp).padding(vertical = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Selectable so the code can also be copied by hand
            SelectionContainer { MicrosoftUserCodeText(microsoftSession, theme) }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // The copy goes through copyToClipboard, which ignores failures; the selectable text
            // above remains as a fallback.
            TextButton("Copy code", "assets/polyplus/mainmenu/copy-01.svg", { copyToClipboard(microsoftSession.userCode) }, Modifier.weight(1f))
            // Opens the session's verification address with the platform handler.
            TextButton("Open browser", "assets/polyplus/mainmenu/link-external-01.svg", { ClientPlatform.openUri(microsoftSession.verificationUri) }, Modifier.weight(1f), ControlStyle.Primary)
        }
        PanelHint("If the page didn't open, go to this link and enter the code:")
        SelectionContainer { MicrosoftVerificationUriText(microsoftSession, theme) }

        // A busy message from the actions appears under the link while the sign-in is still open.
        actions.busy?.let { BusyLine(it) }
    } else {
        if (actions.busy != null) {
            // actions.busy is read a second time here; if that read returns null, the elvis gives
            // an empty caption.
            BusyLine(actions.busy ?: "")
        } else {
            // With no error recorded, the page still explains the stop with "Sign-in stopped.";
            // Try again calls state.startLogin.
            AccountError(actions.error ?: "Sign-in stopped.", actions.errorSteps)
            TextButton("Try again", state::startLogin, Modifier.fillMaxWidth(), style = ControlStyle.Primary)
        }
    }
}

// This file shows part of the class AccountSwitcherKt. It holds the offline account page's
// content and submit handling.

/**
 * Adds the typed offline name. The field's submit action and the button share it, so both
 * apply the same check.
 */
private fun offlineSubmit(
    valid: Boolean,
    idle: Boolean,
    trimmed: String,
    actions: AccountActions,
    submittedState: MutableState<String>,
) {
    // Writes go through the shared state, so offlinePage sees which name was last sent.
    var submitted by submittedState
    if (valid && idle) {
        // The name is recorded before addOffline runs, so an error it produces can be matched to
        // this name; invalid input or a busy state leaves both untouched.
        submitted = trimmed
        actions.addOffline(trimmed)
    }
}

/** Column content of the offline page: hint, name field, error hint, add button and busy line. */
@Composable
private fun ColumnScope.offlinePage(
    trimmed: String,
    valid: Boolean,
    idle: Boolean,
    submit: () -> Unit,
    actions: AccountActions,
    validChars: Boolean,
    usernameState: MutableState<String>,
    submittedState: MutableState<String>,
) {
    var username by usernameState
    // Read-only here; only offlineSubmit writes it.
    val submitted by submittedState
    PanelHint("Offline accounts can join singleplayer worlds and offline servers.")
    // The field is locked while busy and turns red only for non-empty invalid text, so an empty
    // field is not shown as an error.
    TextField(
        value = username,
        onValueChange = { username = it },
        modifier = Modifier.fillMaxWidth(),
        label = "Username",
        enabled = idle,
        isError = trimmed.isNotEmpty() && !valid,
        leadingIcon = "assets/polyplus/mainmenu/user-01.svg",
        maxLength = 16,
        onDone = submit,
    )
    (actions.error?.takeIf { submitted == trimmed } ?: when {
        // The server error is shown only while the field still holds the name that was submitted;
        // editing it falls back to local checks. For example, "Bo" gives "At least 3 characters",
        // "a-b" gives the character rule, and an empty field shows nothing.
        trimmed.isEmpty() -> null
        !validChars -> "Only letters, digits and underscores"
        trimmed.length < 3 -> "At least 3 characters"
        else -> null
    })?.let { DangerText(it) }
    // Enabled by the same valid and idle flags that offlineSubmit checks, so the button and Enter
    // agree.
    TextButton(
        text = "Add account",
        onClick = submit,
        modifier = Modifier.fillMaxWidth(),
        style = ControlStyle.Primary,
        enabled = valid && idle,
        leadingIcon = "assets/polyplus/mainmenu/plus.svg",
    )
    // The busy message sits under the button while the add runs.
    actions.busy?.let { BusyLine(it) }
}
