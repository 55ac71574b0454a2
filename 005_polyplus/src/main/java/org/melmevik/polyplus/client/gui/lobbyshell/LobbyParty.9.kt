/*
 * Renders a popup stack of party cards above an anchor, pulling invites, a hosted world, a rejoin
 * candidate, pending join requests and the follow card from shared party state. The popup's
 * position object reports the free space above the anchor, and that measurement caps the stack's
 * height. A responding flag makes the popup focusable. Escape, a dismiss request or leaving
 * controller input clears that flag.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyRepository

/** Stack of party cards (join requests, the leader's hosted world, a rejoin prompt and incoming invites)
 *  shown in a popup above its anchor. Draws nothing when there is no card to show. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PartyInviteCards(host: SocialHost) {
    val invites by PartyRepository.incomingInvites.collectAsState()
    // A dismissed hosted world counts as absent, so it neither gets a card nor hides the rejoin
    // prompt for its session.
    val hosted = leaderHostedWorld()?.takeUnless { it.dismissed }
    // The hosted world already has its own card, so no rejoin prompt for the same session.
    val rejoin = rejoinableWorld()?.takeUnless { hosted?.sessionId == it.sessionId }
    val requests = HostJoinRequests.pending
    // Returning before any remember call means the responding, hover and space state are forgotten
    // when the stack empties, so a later stack starts fresh.
    if (invites.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) return

    // Only the last three entries of each list are shown; with five pending requests, the third
    // through fifth appear.
    val shownRequests = requests.takeLast(3)
    val shownInvites = invites.takeLast(3)
    var responding by remember { mutableStateOf(false) }
    var inside by remember { mutableStateOf(false) }
    val controller = Controllers.isActive()
    // Reruns whenever controller mode flips; leaving it drops responding so the popup stops taking
    // focus.
    LaunchedEffect(controller) {
        if (!controller) responding = false
    }
    if (responding) {
        EscapeCloses { responding = false }
    }

    var space by remember { mutableStateOf<Int?>(null) }
    val above = rememberAbove(true)
    // Rebuilt only when the side changes; its callback writes the measured space into state, which
    // recomputes the height cap.
    val position = remember(above) { SpaceTrackingPosition(above) { space = it } }
    val density = LocalDensity.current
    // Room left above the anchor, less a margin, but never below the minimum stack height.
    val maxHeight = space?.let { with(density) { (it.toDp() - CardStackMargin).coerceAtLeast(CardStackMinHeight) } }

    Popup(position, { responding = false }, PopupProperties(focusable = responding)) {
        Column(
            Modifier
                .heightIn(max = maxHeight ?: Dp.Unspecified)
                .onPointerEvent(PointerEventType.Enter) { inside = true }
                .onPointerEvent(PointerEventType.Exit) { inside = false },
        ) {
            shownRequests.forEach { HostJoinRequestCard(host, it) }
            hosted?.let { HostedWorldCard(host, it) }
            LeaderFollow.card?.let { LeaderFollowCard(host, it) }
            rejoin?.let { RejoinPrompt(host, it) }
            // Invite cards get true only while responding and the pointer is over the stack.
            shownInvites.forEach { PartyInviteCard(host, it, responding && inside) }
        }
    }
}

// ── Sizing ─────────────────────────────────────────────────────────────────────────────────────────

private val CardStackMargin = 12.dp

private val CardStackMinHeight = 48.dp
