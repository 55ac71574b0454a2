package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.emoji.EmojiRegistry
import org.melmevik.polyplus.client.gui.EmojiPickerButton
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.ChatLines
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationChip
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.cooldownReason
import org.melmevik.polyplus.client.gui.lobbysocial.rememberPartyConversation
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Max characters in a chat draft. */
private const val MESSAGE_LIMIT = 500

private val BarPadding = 12.dp
private val BarGap = 12.dp
private val BarEntryWidth = 124.dp
internal val BarHeadSize = 30.dp
private val DockCloseSize = 28.dp

/**
 * The player bar: the party roster (or just you when solo) beside the party controls.
 */
@Composable
fun PlayerBar(lobby: LobbyShell, modifier: Modifier) {
    val party by PartyRepository.party.collectAsState()
    Row(
        modifier = modifier.height(LobbyLayout.barHeight).panel()
            .padding(start = (LobbyLayout.barHeight - BarHeadSize) / 2, end = BarPadding),
        horizontalArrangement = Arrangement.spacedBy(BarGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gives the roster only the width left over after the controls, and passes that width on
        // as maxWidth.
        BoxWithConstraints(Modifier.weight(1f)) {
            party?.let { PartyRoster(lobby, it, maxWidth) } ?: SoloRoster()
        }
        PartyControls(lobby, party)
    }
}

/**
 * Solo roster: just the local player.
 */
@Composable
private fun SoloRoster() {
    BarEntry(name = ClientPlatform.localPlayerName(), detail = "You") { AvatarHead() }
}

/**
 * One slot in the player bar: a head, `name`, and a muted `detail` (a role, or "You").
 */
@Composable
private fun BarEntry(name: String, detail: String, head: @Composable () -> Unit) {
    Row(
        modifier = Modifier.widthIn(max = BarEntryWidth).fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        head()
        Column(
            lobbyHover(name),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Label(name, 14.sp, fontWeight = FontWeight.Medium)
            Label(detail, 11.sp, color = mutedText)
        }
    }
}

/**
 * The chat panel. Closed, it's a one-line prompt; open, it shows the active conversation
 * (a picked one, or else the party chat).
 */
@Composable
fun ChatPanel(open: Boolean) {
    var draft by remember { mutableStateOf("") }
    // The party's group chat is the default; an active conversation from [SocialChatLink] wins over it.
    val party by PartyRepository.party.collectAsState()
    val partyChat = party?.chatGroupId?.let { rememberPartyConversation(it) }
    val active = SocialChatLink.active ?: partyChat
    // The conversation stays selected while the panel is closed. It is only shown when open.
    val chat = active.takeIf { open }
    // Start every conversation with an empty field: switching conversations rekeys, dropping any
    // draft typed for the one before.
    LaunchedEffect(active?.id) { draft = "" }
    // Only the open panel shows messages.
    val lines = chat?.lines().orEmpty()
    // With reduced motion, resizes jump straight to the new size.
    val resize: FiniteAnimationSpec<IntSize> = if (Motion.reduced) snap()
    else spring(dampingRatio = 1f, stiffness = 400f, visibilityThreshold = IntSize.VisibilityThreshold)
    val size = if (chat != null) Modifier.width(LobbyLayout.chatWidth).height(LobbyLayout.chatHeight)
    else Modifier.widthIn(max = LobbyLayout.chatWidth).height(LobbyLayout.barHeight)
    Column(
        Modifier.panel().springResize(resize).then(size).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (chat == null) {
            // Closed prompt: an icon and the shortcut hint (matches the bar's height).
            Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ThemedIcon("text", mutedText, 16.dp)
                Label("Press Enter to open Social", 12.sp, color = mutedText)
            }
        } else {
            // The focused conversation's history.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                ConversationChip(chat)
                // Only conversations other than the party chat get a close button.
                if (chat != partyChat) {
                    Spacer(Modifier.weight(1f))
                    DockCloseButton()
                }
            }
            ChatLines(lines, Modifier.weight(1f).fillMaxWidth())
            // While on cooldown the field shows the reason and ignores input.
            val cooldown = cooldownReason(chat.id)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    draft,
                    { if (cooldown == null) draft = it },
                    Modifier.weight(1f).height(38.dp),
                    cooldown ?: "Message ${chat.title}",
                    null,
                    MESSAGE_LIMIT,
                    false,
                    true,
                    true,
                    true,
                    14.sp,
                    null,
                    false,
                    null,
                    null,
                    null,
                    {
                        val text = draft.trim()
                        // Whitespace-only drafts are never sent. Emoji are converted to shortcodes
                        // before sending, and the draft clears only after a send.
                        if (cooldown == null && text.isNotEmpty()) { chat.send(EmojiRegistry.toShortcodes(text)); draft = "" }
                    },
                )
                EmojiPickerButton { alias ->
                    val token = ":$alias:"
                    // An emoji token that would push the draft past MESSAGE_LIMIT is dropped
                    // whole, never cut short. For example, a 495-character draft plus ":smile:" (7
                    // characters) is 502, so nothing is added.
                    if (cooldown == null && draft.length + token.length <= MESSAGE_LIMIT) draft += token
                }
            }
        }
    }
}

/**
 * Clips to bounds and springs the layout size toward the content's intrinsic width and measured
 * height. The content is measured at the animated width and kept bottom-aligned.
 */
@Composable
private fun Modifier.springResize(spec: AnimationSpec<IntSize>): Modifier {
    val scope = rememberCoroutineScope()
    // Animated size state, remembered across recompositions.
    val state = remember { PanelSize() }
    return clipToBounds().layout { measurable, constraints ->
        val target = constraints.constrainWidth(measurable.maxIntrinsicWidth(constraints.maxHeight))
        // Before the first pass there is no animation, so the target is used and the panel starts
        // at full size.
        val width = constraints.constrainWidth(state.anim?.value?.width ?: target)
        // Measures at exactly the animated width, so the content reflows frame by frame as the
        // panel widens or narrows, instead of overflowing.
        val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
        val goal = IntSize(target, placeable.height)
        val animation = state.anim
        // The first layout creates the Animatable already at the goal, so the panel appears at its
        // size without springing in.
        val size = if (animation == null) {
            state.anim = Animatable(goal, IntSize.VectorConverter, IntSize.VisibilityThreshold)
            goal
        } else {
            // Re-aim whenever the goal moves.
            if (animation.targetValue != goal) scope.launch { animation.animateTo(goal, spec) }
            // Width comes from the animated value as constrained above. Height comes from the
            // animation, not the measured content.
            IntSize(width, animation.value.height)
        }
        // The spring can overshoot the constraints, so the reported size is clamped to them.
        val bounded = constraints.constrain(size)
        layout(bounded.width, bounded.height) {
            // Bottom-aligned placement: y is the animated height minus the content height. While
            // the panel is shorter than its content, y goes negative and the top is cut off by
            // clipToBounds. For example, a 60px panel with 300px of content places it at -240, so
            // the input row stays visible while the panel grows.
            placeable.place(0, bounded.height - placeable.height)
        }
    }
}

/** The in-panel close button — closes the active conversation. */
@Composable
private fun DockCloseButton() {
    val (hover, hovered) = rememberSocialHover()
    IconButton(
        themedIcon("close"), "Close conversation",
        modifier = Modifier.size(DockCloseSize).hoverable(hover),
        background = socialControlBackground,
        tint = if (hovered) socialDangerText else socialTextPrimary,
        tooltipPlacement = TooltipPlacement.BelowStart,
        onClick = SocialChatLink::close,
    )
}
