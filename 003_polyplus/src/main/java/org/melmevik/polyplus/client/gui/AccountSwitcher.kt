/*
 * Builds the account-switcher window in Compose: a dimmed full-screen scrim that closes on click,
 * a centred panel with a live player preview beside a scrollable account list, buttons to add
 * accounts, and popups for offline entry and Microsoft device login. Every piece of window state
 * and every operation comes from the AccountActions object; the composables read its fields and
 * call its methods, and a reload is requested once when the content enters composition. Each
 * account row keeps its own hover and remove-confirmation state, while the status badge reads and
 * writes the shared PlayerStatusRepository.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.social.PlayerStatusRepository
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Time for one full 360-degree turn of the refresh icon; with linear easing the speed stays
 * constant and the loop has no visible jump.
 */
private const val REFRESH_SPIN_MS = 800
/**
 * Handed to scaledDensity and provided as LocalDensity for the whole window and its popups, so
 * every dp and sp size below is resolved under that scaled density.
 */
private const val SOCIAL_UI_SCALE = 1.3f

/**
 * Top-level window content; onClose is invoked by both the scrim and the close button, and the
 * popups are layered above the window while their flags are set.
 */
@Composable
fun AccountSwitcherContent(actions: AccountActions, onClose: () -> Unit) {
    // A null list means the accounts have not loaded yet, and an empty list means they loaded with
    // none; idle is passed on as the enabled flag for rows and add buttons.
    val accounts = actions.accounts
    val idle = actions.idle
    // Keyed on Unit, so reload runs once when this content first enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { actions.reload() }
    CompositionLocalProvider(LocalDensity provides scaledDensity(SOCIAL_UI_SCALE)) {
        // A dedicated interaction source with indication = null, so a click anywhere outside the
        // panel closes the window without a ripple.
        val scrim = remember { MutableInteractionSource() }
        Box(
            Modifier.fillMaxSize().background(socialWindowScrim).clickable(
                interactionSource = scrim,
                indication = null,
                onClick = onClose,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The panel takes 82% of the width capped at 1180dp and 86% of the height capped at
            // 760dp; at 1600dp wide, 82% is 1312dp, so the cap applies. Clipping comes before the
            // glow, so the glow stays inside the rounded shape, and the background is drawn after
            // it, on top.
            Column(
                Modifier
                    .fillMaxWidth(0.82f).widthIn(max = 1180.dp)
                    .fillMaxHeight(0.86f).heightIn(max = 760.dp)
                    .clip(socialWindowShape)
                    .socialGlow()
                    .background(socialWindowBackground)
                    .border(socialBorderWidth, socialBorderColor, socialWindowShape)
                    // Swallow clicks so they don't reach the scrim and close the window.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {},
            ) {
                    // The weighted Spacer takes all the free width, so the close button sits at
                    // the far right whatever the title width.
                    Row(
                        Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Announce("Accounts")
                        SocialText(
                            "Accounts",
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.weight(1f))
                        IconButton(icon = themedIcon("assets/polyplus/mainmenu/x-close.svg"), contentDescription = "Close", modifier = Modifier, onClick = onClose)
                    }
                    // One-dp divider between the header and the body; a second, vertical one
                    // separates the preview from the list.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(socialBorderColor))
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Keyed on the active account id (null while loading or when none is
                        // active), so switching accounts discards the preview's remembered state
                        // and builds it afresh.
                        key(accounts?.firstOrNull { it.active }?.id) {
                            PlayerPreview(
                                Modifier.fillMaxWidth(0.35f).widthIn(max = 320.dp).fillMaxHeight(),
                                PlayerPreviewSource.LocalLive,
                                scale = 0.35f,
                                facingDegrees = 202.9f,
                                draggable = true,
                            )
                        }
                        Box(Modifier.width(1.dp).fillMaxHeight().background(socialBorderColor))
                        // Padding is applied after verticalScroll, so it scrolls together with the
                        // content instead of staying fixed at the edges.
                        Column(
                            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The null check comes first; it lets the compiler smart-cast
                                // accounts for isEmpty and forEach in the later branches.
                                when {
                                    accounts == null -> SocialText("Loading…", fontSize = 14.sp, color = socialTextSecondary)
                                    accounts.isEmpty() -> SocialText("No accounts found in the launcher", fontSize = 14.sp, color = socialTextSecondary)
                                    else -> accounts.forEach { account ->
                                        key(account.id) {
                                            // Inside key(account.id), each row's hover and
                                            // confirmRemove state stays with its account when the
                                            // list reorders or an entry is removed. Only the row
                                            // whose id matches refreshingId gets the spinning
                                            // state.
                                            AccountButton(
                                                account,
                                                idle,
                                                onClick = { actions.switchTo(account) },
                                                onRemove = { actions.remove(account) },
                                                onRefresh = { actions.refresh(account) },
                                                refreshing = actions.refreshingId == account.id,
                                            )
                                        }
                                    }
                                }
                            }
                            // Shown below the list, so progress and error messages appear next to
                            // the buttons that trigger them.
                            AccountStatusText(actions.busy, actions.error, actions.errorSteps)
                            // FlowRow wraps the two add buttons onto a second centred line when
                            // the column is too narrow for both.
                            FlowRow(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Both add buttons are disabled unless the actions report idle, so
                                // a second login or entry cannot start while one is in progress.
                                AddAccountButton("assets/polyplus/mainmenu/globe-01.svg", "Add Microsoft account", idle, actions::addMicrosoft)
                                AddAccountButton("assets/polyplus/mainmenu/plus.svg", "Add offline account", idle, actions::openOfflineEntry)
                            }
                        }
                    }
                }
            }

        // Drawn after the window Box, so this popup sits above the panel while offlineEntry is
        // true; Cancel clears it through closeOfflineEntry.
        if (actions.offlineEntry) {
            OfflineAccountPopup(
                busy = actions.busy,
                error = actions.error,
                onAdd = actions::addOffline,
                onCancel = actions::closeOfflineEntry,
            )
        }
        // Shown only while a login session exists, displaying its user code, verification URI and
        // browser URL until the session is cleared or cancelled.
        actions.loginSession?.let { session ->
            MicrosoftLoginPopup(
                userCode = session.userCode,
                verificationUri = session.verificationUri,
                browserUrl = session.browserAuthUrl,
                busy = actions.busy,
                onCancel = actions::cancelLogin,
            )
        }
    }
}

/**
 * One account row: click makes it the default, the trash icon asks for confirmation before
 * onRemove runs, and refresh is offered only for refreshable accounts. Enabled disables all
 * actions at once.
 */
@Composable
fun AccountButton(
    account: OneLauncherAccounts.Account,
    enabled: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onRefresh: () -> Unit,
    refreshing: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Local, per-row state: the first trash click sets it, and either the confirm or the keep icon
    // clears it.
    var confirmRemove by remember { mutableStateOf(false) }
    // A row is selectable only when actions are enabled, it is not already the active account, and
    // no removal prompt is open.
    val clickable = enabled && !account.active && !confirmRemove
    // For example, an offline account named Steve is read out as "Steve, Offline account".
    val a11yLabel =
        "${account.username}, ${if (account.microsoft) "Microsoft account" else "Offline account"}"
    // Expired is checked first, so an expired active account shows the danger border instead of
    // the accent.
    val border = when {
        account.expired -> socialDangerColor
        account.active -> OneConfigTheme.accent
        else -> OneConfigTheme.current.borderColor
    }
    // The hover tint appears only on clickable rows. In the alpha, refreshing takes precedence at
    // 0.7; otherwise the row is opaque when enabled or active and half-transparent otherwise, so
    // the active row stays fully visible while actions are disabled.
    Row(
        modifier = Modifier
            .clip(ppShape(8.dp))
            .background(if (!hovered || !clickable) Color.Transparent else OneConfigTheme.current.componentBackground.copy(alpha = .4f))
            .hoverable(interaction)
            .then(if (clickable) Modifier.clickableWithSound(a11yLabel, selected = account.active.takeIf { it }, onClick = onClick) else Modifier)
            .graphicsLayer { alpha = if (refreshing) 0.7f else if (enabled || account.active) 1f else 0.5f }
            .fillMaxWidth()
            .border(1.dp, border, ppShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PlayerHead(account.id, 36.dp, Modifier)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The username takes the remaining width with weight 1f, so the badges keep their
                // size and a long name is cut to one line with an ellipsis.
                SocialText(
                    account.username,
                    fontSize = 20.sp,
                    modifier = Modifier.weight(1f),
                    color = OneConfigTheme.current.textColor,
                    textAlign = TextAlign.Right,
                    maxLines = 1,
                    textOverflow = TextOverflow.Ellipsis
                )
                if (account.active) AccountBadge("assets/polyplus/mainmenu/check-circle.svg", "Default", OneConfigTheme.accent)
                // The presence badge appears only on the active Microsoft account, and only when
                // privacy consent allows online services.
                if (account.active && account.microsoft && PrivacyConsent.allowsOnlineServices()) AccountStatusBadge()
                if (account.expired) AccountBadge("assets/polyplus/mainmenu/alert-triangle.svg", "Expired", socialDangerText)
            }
            // The secondary line doubles as the removal prompt, switching to danger colour while
            // confirmation is pending.
            SocialText(
                text = if (confirmRemove) "Remove this account?" else "${if (account.microsoft) "Microsoft" else "Offline"} · ${account.id}",
                fontSize = 13.sp,
                color = if (confirmRemove) socialDangerText else OneConfigTheme.current.textColorSecondary,
                textAlign = TextAlign.Right,
                maxLines = 1,
                textOverflow = TextOverflow.Ellipsis,
            )
        }
        // While confirming, the refresh and trash icons are replaced by confirm and keep; the flag
        // is cleared before onRemove, so the row leaves the prompt whatever the removal does.
        if (confirmRemove) {
            AccountActionIcon("assets/polyplus/mainmenu/check-circle.svg", socialDangerColor, enabled, "Confirm remove ${account.username}") {
                confirmRemove = false
                onRemove()
            }
            AccountActionIcon("assets/polyplus/mainmenu/x-close.svg", socialTextSecondary, enabled, "Keep ${account.username}") {
                confirmRemove = false
            }
        }
        else {
            // Tinted with the danger colour when the account is expired, pointing to refresh as
            // the way to renew it.
            if (account.refreshable) {
                RefreshAccountButton(
                    if (account.expired) socialDangerText else socialTextSecondary,
                    enabled,
                    refreshing,
                    onRefresh,
                )
            }
            AccountActionIcon("assets/polyplus/mainmenu/trash-01.svg", socialTextSecondary, enabled, "Remove ${account.username}") { confirmRemove = true }
        }
    }
}

/**
 * Pill showing the player's own presence; clicking sets Online when the current status is Offline
 * and Offline for any other status, writing through PlayerStatusRepository.
 */
@Composable
private fun AccountStatusBadge() {
    val status by PlayerStatusRepository.status.collectAsState()
    val hidden = status == PlayerStatus.Offline
    Row(
        modifier = Modifier
            .clip(OneConfigTheme.current.circleShape)
            .background(OneConfigTheme.current.componentBackground)
            .border(1.dp, OneConfigTheme.current.borderColor, OneConfigTheme.current.circleShape)
            .clickableWithSound(selfStatusLabel(status)) { PlayerStatusRepository.set(if (hidden) PlayerStatus.Online else PlayerStatus.Offline) }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PresenceDot(!hidden, 8.dp)
        SocialText(selfStatusLabel(status), fontSize = 10.sp, color = OneConfigTheme.current.textColor, fontWeight = FontWeight.Medium)
    }
}

/**
 * Small pill whose border, icon and text all use the given colour, used for the Default and
 * Expired markers.
 */
@Composable
private fun AccountBadge(icon: String, text: String, color: Color) {
    Row(
        modifier = Modifier.clip(OneConfigTheme.current.circleShape).background(OneConfigTheme.current.componentBackground).border(1.dp, color, OneConfigTheme.current.circleShape).padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ThemedIcon(icon, color, 12.dp)
        SocialText(text, fontSize = 10.sp, color = color, fontWeight = FontWeight.Medium)
    }
}

/**
 * The infinite transition exists only while spinning; when spinning turns false the branch leaves
 * composition, the animation is dropped and the icon returns to 0 degrees, so each new spin starts
 * upright. While spinning, the icon stays fully opaque even if disabled, but it takes clicks only
 * when enabled.
 */
@Composable
private fun RefreshAccountButton(color: Color, enabled: Boolean, spinning: Boolean, onClick: () -> Unit) {
    val rotation = if (spinning) {
        val transition = rememberInfiniteTransition()
        val angle by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(REFRESH_SPIN_MS, easing = LinearEasing)),
        )
        angle
    } else 0f
    Box(
        Modifier
            .size(30.dp)
            .clip(ppShape(6.dp))
            .graphicsLayer { alpha = if (enabled || spinning) 1f else 0.4f }
            .let { if (enabled) it.clickableWithSound("Refresh account", onClick = onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        ThemedIcon("assets/polyplus/mainmenu/refresh-cw-01.svg", color, 18.dp, Modifier.rotate(rotation))
    }
}

/**
 * Draws two radial accent gradients centred outside the panel, one above the top-left and one
 * below the bottom-right, each fading from the given opacity to transparent. For a 1000x700 panel
 * the radius is 700 and the centres are at (120, -105) and (880, 805). The accent is read during
 * composition because the draw lambda cannot read composition state.
 */
@Composable
private fun Modifier.socialGlow(opacity: Float = 0.25f): Modifier {
    val accent = OneConfigTheme.accent
    return drawBehind {
        val radius = size.maxDimension * 0.7f
        listOf(Offset(size.width * 0.12f, -size.height * 0.15f), Offset(size.width * 0.88f, size.height * 1.15f)).forEach { center ->
            drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = opacity), accent.copy(alpha = 0f)), center = center, radius = radius), radius, center)
        }
    }
}
