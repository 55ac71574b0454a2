/*
 * Builds the lobby's bottom bar and the docked chat panel. PlayerBar reads the party from
 * PartyRepository and shows either that party's roster or the local player alone, followed by the
 * party controls. ChatPanel picks a conversation, preferring one opened through SocialChatLink
 * over the party's chat group. When the panel is open it stacks a header, the message lines and an
 * input row that respects a cooldown and a length cap. ChatPanel sizes itself through
 * springResize, which keeps an Animatable of the measured size and springs the height, and
 * optionally the width, toward each new measurement while pinning content to the bottom.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.emoji.EmojiRegistry
import org.melmevik.polyplus.client.gui.EmojiPickerButton
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.ChatLines
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationChip
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.cooldownReason
import org.melmevik.polyplus.client.gui.lobbysocial.rememberPartyConversation
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Caps the draft length; the text field enforces it, and the emoji picker checks it before
 * appending a shortcode.
 */
private const val MESSAGE_LIMIT = 500

private val BarPadding = 12.dp
private val BarGap = 12.dp
internal val BarHeadSize = 30.dp

private val DockCloseSize = 28.dp

/**
 * The bottom bar: your party's roster (or just you), followed by the party
 * controls.
 */
@Composable
fun PlayerBar(lobby: LobbyShell, modifier: Modifier, fill: Boolean = false) {
    val party by PartyRepository.party.collectAsState()

    // A start padding of (barHeight - BarHeadSize) / 2 leaves the head the same gap on its left as
    // above and below it; with a 54dp bar that gap is 12dp.
    Row(
        modifier = modifier.height(LobbyLayout.barHeight)
            .panel()
            .padding(start = (LobbyLayout.barHeight - BarHeadSize) / 2, end = BarPadding),
        horizontalArrangement = Arrangement.spacedBy(BarGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill false the roster may stay narrower than the leftover space. BoxWithConstraints
        // hands PartyRoster the width it actually has.
        BoxWithConstraints(Modifier.weight(1f, fill)) {
            // A null party falls back to the solo entry. Either way, the controls are placed after
            // the roster.
            party?.let { PartyRoster(lobby, it, maxWidth) } ?: SoloRoster()
        }
        PartyControls(lobby, party)
    }
}

/** Just you, when not in a party. */
@Composable
private fun SoloRoster() = BarEntry(ClientPlatform.localPlayerName(), "You") {
    MinecraftHead(ClientPlatform.localPlayerUuid(), BarHeadSize)
}

/**
 * One head tile plus a two-line label.
 */
@Composable
private fun BarEntry(name: String, detail: String, head: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        head()
        // The hover wraps only the labels.
        Column(
            modifier = lobbyHover(name).weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Both labels are one line with an ellipsis, and the column's non-filling weight lets
            // it shrink, so a long name is cut short instead of pushing the row wider.
            Text(name, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Renders either a collapsed hint at bar height or, when open with a conversation available, the
 * full chat at chatHeight. Width is fixed when open or when fill is set, otherwise it is at most
 * the given width.
 */
@Composable
fun ChatPanel(open: Boolean, width: Dp, fill: Boolean) {
    // The draft lives only in this panel. It is cleared when the active conversation changes and
    // after a successful send.
    var draft by remember { mutableStateOf("") }

    // The party's chat is the default; a conversation opened through the link
    // takes precedence over it.
    val party by PartyRepository.party.collectAsState()
    // Stays null when there is no party or the party has no chat group, which leaves the panel on
    // the hint.
    val partyChat = party?.chatGroupId?.let { rememberPartyConversation(it) }
    val active = SocialChatLink.active ?: partyChat

    // active is still computed while the panel is closed. The draft-clearing effect is keyed on
    // active, not conversation, so closing and reopening the panel keeps the draft.
    val conversation = active.takeIf { open }

    // Switching conversations clears the draft.
    LaunchedEffect(active?.id) { draft = "" }

    val lines = conversation?.lines() ?: emptyList()

    // A no-bounce spring with IntSize's visibility threshold, so the resize settles within a
    // pixel. It is passed through Motion.spec before springResize uses it.
    val resize = Motion.spec(
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntSize.VisibilityThreshold),
    )

    // Both branches start from a fresh Modifier, since `it` is Modifier itself. Closed with fill
    // gives an exact width; closed without fill gives up to that width.
    val size = Modifier.let {
        if (conversation != null) Modifier.width(width).height(LobbyLayout.chatHeight)
        else (if (fill) it.width(width) else it.widthIn(max = width)).height(LobbyLayout.barHeight)
    }

    // springResize sits outside the size modifier, so it measures the panel at the size chosen
    // above and animates toward it. The padding applies only to the content inside.
    Column(
        modifier = Modifier.panel()
            .springResize(resize, followWidth = fill)
            .then(size)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (conversation == null) {
            // Nothing's open: a hint on how to open Social.
            Row(
                modifier = Modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ThemedIcon("text", OneConfigTheme.current.mutedText, 16.dp)
                Text("Press Enter to open Social", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                ConversationChip(conversation)

                // The party's chat can't be closed; only other conversations
                // get a close button.
                if (conversation != partyChat) {
                    Spacer(Modifier.weight(1f))
                    DockCloseButton()
                }
            }

            // The message list takes all height left between the header and the input row.
            ChatLines(lines, Modifier.weight(1f).fillMaxWidth())

            // A non-null reason blocks the draft in three ways: typing is ignored, submit and
            // emoji inserts do nothing, and the reason replaces the placeholder.
            val cooldown = cooldownReason(conversation.id)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    value = draft,
                    onValueChange = { if (cooldown == null) draft = it },
                    placeholder = cooldown ?: "Message ${conversation.title}",
                    maxLength = MESSAGE_LIMIT,
                    size = ControlSize.Large,
                    fontSize = 14.sp,
                    onSubmit = {
                        val text = draft.trim()
                        if (cooldown == null && text.isNotEmpty()) {
                            // Only trimmed, non-empty text is sent, after conversion to
                            // shortcodes. The draft is cleared only when a send happens.
                            conversation.send(EmojiRegistry.toShortcodes(text))
                            draft = ""
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // The alias is appended as :alias: only if the result still fits. A 495-character
                // draft plus "smile" would reach 502 characters, so that insert is skipped.
                EmojiPickerButton(
                    onEmojiPicked = { alias ->
                        val insert = ":$alias:"
                        if (cooldown == null && draft.length + insert.length <= MESSAGE_LIMIT) {
                            draft += insert
                        }
                    },
                )
            }
        }
    }
}

/** Closes the conversation the link opened. */
@Composable
private fun DockCloseButton() {
    val link = SocialChatLink
    IconButton(
        icon = "close",
        contentDescription = "Close conversation",
        onClick = link::close,
        style = IconButtonStyle.Framed,
        iconColor = socialDangerText,
        tooltipPlacement = TooltipPlacement.BelowStart,
        tint = socialTextPrimary,
        buttonSize = DockCloseSize,
        showTooltip = true,
    )
}

// Clips to bounds and springs the panel's size toward its measured size,
// anchored to the bottom. With followWidth the width follows the content at
// once and only the height animates.
@Composable
private fun Modifier.springResize(spec: AnimationSpec<IntSize>, followWidth: Boolean): Modifier {
    // The layout lambda cannot suspend, so animations are launched in this scope from inside
    // measurement.
    val scope = rememberCoroutineScope()
    // Holds the Animatable across recompositions. It is null until the first measure.
    val state = remember { PanelSize() }
    // The lambda is remembered against its inputs, so the layout modifier is rebuilt only when one
    // of them changes.
    val layout: MeasureScope.(Measurable, Constraints) -> MeasureResult =
        remember(state, followWidth, scope, spec) {
            { measurable, constraints ->
                val targetWidth = constraints.constrainWidth(measurable.maxIntrinsicWidth(constraints.maxHeight))
                val anim = state.anim

                // With followWidth the width jumps straight to the target. Otherwise the animated
                // width is used, clamped, and falls back to the target before any animation
                // exists.
                val shownWidth = if (followWidth) targetWidth
                else constraints.constrainWidth(anim?.value?.width ?: targetWidth)

                // The child is measured at exactly the shown width, so its content reflows at each
                // animated width.
                val placeable = measurable.measure(
                    constraints.copy(minWidth = shownWidth, maxWidth = shownWidth),
                )
                // With followWidth the target's width is pinned to 0, so width changes never
                // restart the animation; only height differences count.
                val target = IntSize(
                    if (followWidth) 0 else targetWidth,
                    placeable.height,
                )
                val current = if (anim == null) {
                    // First measure: start at the measured size, no animation.
                    state.anim = Animatable(target, IntSize.VectorConverter, IntSize.VisibilityThreshold)
                    IntSize(shownWidth, placeable.height)
                } else {
                    // Only start a new animation when the target actually changed.
                    if (anim.targetValue != target) {
                        // Comparing targetValue first avoids relaunching on every measure pass. A
                        // new animateTo on the same Animatable cancels the running one.
                        scope.launch { anim.animateTo(target, spec) }
                    }
                    // The width comes from this pass, while the height is whatever the spring has
                    // reached so far.
                    IntSize(shownWidth, anim.value.height)
                }

                val shown = constraints.constrain(current)
                layout(shown.width, shown.height) {
                    // Anchored to the bottom.
                    placeable.place(0, shown.height - placeable.height)
                }
            }
        }
    // The clip is applied outside the layout, so it follows the animated bounds rather than the
    // content's full size.
    return clipToBounds().layout(layout)
}
