/*
 * Compose building blocks for the social screens: modal popups drawn over a scrim, a host for the
 * pending confirm prompt, a click-swallowing modifier, themed text, single and group avatars, a
 * dropdown and an on/off switch. SocialModalScrim opens a focused popup and draws SocialScrimBox
 * inside it, and modal content relies on swallowClicks so its own clicks don't reach the scrim.
 * SocialGroupAvatar lays out up to four SocialAvatar heads, and each one parses its id to choose
 * between a player head and a coloured letter tile. SocialDropdown keeps its open flag in a
 * caller-suppliable MutableState, measures its trigger and hands that width to SocialDropdownList
 * inside a popup placed by its own position provider.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import java.util.UUID
import kotlin.Pair
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost

/* ---------- modals ---------- */

/**
 * Full-screen focused popup hosting a social modal. Scrim clicks dismiss unless
 * [dismissOnScrim] is false.
 */
@Composable
fun SocialModalScrim(
    onDismiss: () -> Unit,
    dismissOnScrim: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same dismissOnScrim flag turns off both the popup's outside-click dismissal and the
    // scrim's click handler. onDismissRequest stays wired to onDismiss either way, so other
    // dismiss requests the popup raises still reach it.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = dismissOnScrim),
    ) {
        // Everything composed inside the modal reads LocalAnnounceTitles as true.
        CompositionLocalProvider(LocalAnnounceTitles provides true) {
            // Passing null rather than onDismiss makes SocialScrimBox add no clickable at all, so
            // a non-dismissable scrim gives no click feedback either.
            SocialScrimBox(onDismiss = if (dismissOnScrim) onDismiss else null, content = content)
        }
    }
}

/** The full-size [socialScrim] backdrop every social modal draws its content on. When [onDismiss] is
 *  non-null, clicks on the scrim call it; pass null to leave the scrim without a click handler. */
@Composable
fun SocialScrimBox(onDismiss: (() -> Unit)?, content: @Composable BoxScope.() -> Unit) {
    // The remember calls sit inside the non-null branch, so the interaction source and the wrapped
    // lambda exist only while a handler is present. The lambda is rebuilt only when onDismiss
    // changes identity.
    val clickMod = if (onDismiss != null) {
        val scrimSrc = remember { MutableInteractionSource() }
        val scrimClick = remember(onDismiss) { { onDismiss() } }
        // indication = null means the scrim shows no press feedback when it is clicked.
        Modifier.notFocusable().clickable(interactionSource = scrimSrc, indication = null, onClick = scrimClick)
    } else Modifier
    // Compose gives pointer events to children first. A click on content that doesn't consume it
    // therefore falls through to this clickable and dismisses the modal, and swallowClicks below
    // prevents that.
    Box(
        modifier = Modifier.fillMaxSize().background(socialScrim).then(clickMod),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Renders the pending [ConfirmPrompt] through OneConfig's [ConfirmDialog].
 */
@Composable
fun ConfirmPromptHost() {
    DisposableEffect(Unit) { onDispose {} }
    // Nothing is drawn while no request is pending. The host renders at most one prompt at a time.
    val request = ConfirmPrompt.pending
    if (request == null) return
    // The cancel label is fixed to "Cancel". Both outcomes are routed back to ConfirmPrompt's own
    // confirm and dismiss functions.
    ConfirmDialog(
        request.title,
        request.text,
        request.confirmLabel,
        "Cancel",
        themedIcon(request.icon),
        true,
        true,
        ConfirmPrompt::confirm,
        ConfirmPrompt::dismiss,
    )
}

/** Consumes clicks so they don't reach whatever lies underneath. */
@Composable
fun Modifier.swallowClicks(): Modifier {
    // The source is remembered so it survives recompositions of the modified element.
    val src = remember { MutableInteractionSource() }
    // The empty onClick still consumes the press, which stops it from reaching parents such as the
    // scrim. indication = null keeps the element free of any press highlight.
    return notFocusable().clickable(interactionSource = src, indication = null, onClick = {})
}

/* ---------- text ---------- */

@Composable
fun SocialText(
    text: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = socialTextPrimary,
    fontWeight: FontWeight? = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Start,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    fontFamily: FontFamily? = OneConfigTheme.current.fontFamily, // follow the theme's font
    textDecoration: TextDecoration? = null,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = maxLines != 1,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // softWrap defaults to false only when maxLines is 1, so a one-line label runs out to overflow
    // (Clip by default) instead of wrapping. Every other style value is passed straight into a
    // fresh TextStyle.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = textAlign,
            letterSpacing = letterSpacing,
            fontFamily = fontFamily,
            textDecoration = textDecoration,
        ),
        maxLines = maxLines,
        softWrap = softWrap,
        overflow = overflow,
        onTextLayout = onTextLayout,
    )
}

/* ---------- avatar + group avatar ---------- */

/** Player head when [playerId] parses as a UUID; otherwise a coloured tile showing the id's first
 *  character. */
@Composable
fun SocialAvatar(playerId: String, size: Dp, modifier: Modifier = Modifier) {
    // Parsed once per id: it's a pure function of playerId and runs on recompositions.
    val uuid = remember(playerId) { parsePlayerUuid(playerId) }
    // Rounded-square avatar shape.
    val shape = ppShape(size / 4)
    // Ids that parse as a UUID get the real player head; anything else, including names, gets the
    // coloured fallback tile.
    if (uuid != null) {
        PlayerHead(uuid = uuid, size = size, modifier = modifier, shape = shape)
    } else {
        Box(
            modifier = modifier.size(size).clip(shape).background(avatarFallbackColor(playerId)),
            contentAlignment = Alignment.Center,
        ) {
            // The initial is sized at 40% of the avatar: a 40dp avatar gives 16sp. An empty
            // playerId yields an empty string, so the tile shows only its colour.
            SocialText(playerId.take(1).uppercase(), fontSize = (size.value * 0.4f).sp, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/** Accepts dashed or undashed UUID text; null when [id] isn't one. */
private fun parsePlayerUuid(id: String): UUID? {
    // Surrounding whitespace is dropped before any length check.
    val trimmed = id.trim()
    // A 32-character undashed id is split 8-4-4-4-12, so "0123456789abcdef0123456789abcdef"
    // becomes "01234567-89ab-cdef-0123-456789abcdef".
    val dashed = if (trimmed.length == 32 && !trimmed.contains('-')) {
        "${trimmed.substring(0, 8)}-${trimmed.substring(8, 12)}-${trimmed.substring(12, 16)}-${trimmed.substring(16, 20)}-${trimmed.substring(20)}"
    } else {
        trimmed
    }
    // Requiring exactly 36 characters rejects short dashed forms such as "1-2-3-4-5", which
    // UUID.fromString can accept.
    if (dashed.length != 36) return null
    // A 36-character string with non-hex digits makes fromString throw IllegalArgumentException,
    // and runCatching turns that into null.
    return runCatching { UUID.fromString(dashed) }.getOrNull()
}

private fun avatarFallbackColor(seed: String): Color {
    // Kotlin's % keeps the dividend's sign, so a negative hash gives a negative remainder that is
    // shifted up: -725 % 360 = -5, which becomes 355. String.hashCode is deterministic, so an id
    // always gets the same hue.
    val hue = (seed.hashCode() % 360).let { if (it < 0) it + 360 else it }.toFloat()
    // Saturation and value are fixed, so only the hue varies between ids.
    return Color.hsv(hue, 0.45f, 0.55f)
}

/**
 * Composite avatar for a group: a single head for one member, a plain tile for none, and up to
 * four smaller heads arranged on a [ringColor] tile otherwise.
 */
@Composable
fun SocialGroupAvatar(memberIds: List<String>, size: Dp, modifier: Modifier = Modifier, ringColor: Color = socialCardBackground, grid: Boolean = false) {
    // Rounded-square shape, matching the single avatars.
    val shape = ppShape(size / 4)
    // Members beyond the fourth are ignored.
    val shown = memberIds.take(4)
    // With zero ids a plain control-coloured tile is drawn. With one id the member's own avatar is
    // drawn at full size, without the ring tile behind it.
    if (shown.size <= 1) {
        val id = shown.firstOrNull()
        if (id != null) SocialAvatar(id, size, modifier)
        else Box(modifier = modifier.size(size).clip(shape).background(socialControlBackground))
        return
    }

    // The inset from the tile edge is 7% of the size: 3.36dp on a 48dp tile.
    val gap = size * 0.07f

    Box(modifier = modifier.size(size).clip(shape).background(ringColor), contentAlignment = Alignment.TopStart) {
        when (shown.size) {
            // Two heads at 62% sit in opposite corners. Since 0.62 × 2 exceeds 1, they always
            // overlap across the diagonal.
            2 -> {
                SocialAvatar(shown[0], size * 0.62f, Modifier.align(Alignment.TopStart).padding(start = gap, top = gap))
                SocialAvatar(shown[1], size * 0.62f, Modifier.align(Alignment.BottomEnd).padding(end = gap, bottom = gap))
            }
            3 -> {
                // grid only changes the three-member layout; the two- and four-member layouts
                // ignore it.
                if (grid) {
                    // Grid 3-up: two on top, one under on the left, at the 4-up grid's head size.
                    SocialAvatar(shown[0], size * 0.46f, Modifier.align(Alignment.TopStart).padding(start = gap, top = gap))
                    SocialAvatar(shown[1], size * 0.46f, Modifier.align(Alignment.TopEnd).padding(top = gap, end = gap))
                    SocialAvatar(shown[2], size * 0.46f, Modifier.align(Alignment.BottomStart).padding(start = gap, bottom = gap))
                } else {
                    // Default three-up is a triangle: one head centred on top and two in the
                    // bottom corners, each at half size.
                    SocialAvatar(shown[0], size * 0.5f, Modifier.align(Alignment.TopCenter).padding(top = gap))
                    SocialAvatar(shown[1], size * 0.5f, Modifier.align(Alignment.BottomStart).padding(start = gap, bottom = gap))
                    SocialAvatar(shown[2], size * 0.5f, Modifier.align(Alignment.BottomEnd).padding(end = gap, bottom = gap))
                }
            }
            else -> {
                // This branch only ever sees exactly four ids because of take(4). With padding
                // applied before a head's size, each head reaches 0.07 + 0.46 = 53% of the tile
                // from its edge, so neighbours overlap by about 6% of the size.
                SocialAvatar(shown[0], size * 0.46f, Modifier.align(Alignment.TopStart).padding(start = gap, top = gap))
                SocialAvatar(shown[1], size * 0.46f, Modifier.align(Alignment.TopEnd).padding(top = gap, end = gap))
                SocialAvatar(shown[2], size * 0.46f, Modifier.align(Alignment.BottomStart).padding(start = gap, bottom = gap))
                SocialAvatar(shown[3], size * 0.46f, Modifier.align(Alignment.BottomEnd).padding(end = gap, bottom = gap))
            }
        }
    }
}

/* ---------- dropdown ---------- */

/** Remembers an interaction source together with its current hover state. */
@Composable
fun rememberSocialHover(): Pair<MutableInteractionSource, Boolean> {
    val source = remember { MutableInteractionSource() }
    // Reading .value during composition makes the caller recompose on each hover change. The flag
    // stays false unless the source is attached to a hoverable, as the dropdown trigger does.
    return source to source.collectIsHoveredAsState().value
}

/**
 * Themed dropdown. The trigger is a field button; the options open in a popup placed below it
 * (or above when there's no room), drawn as [MenuItem] rows and matching the trigger's width.
 */
@Composable
fun <T> SocialDropdown(
    label: String,
    options: List<T>,
    selected: T,
    labelFor: (T) -> String,
    modifier: Modifier = Modifier,
    open: MutableState<Boolean> = remember { mutableStateOf(false) },
    onSelect: (T) -> Unit,
) {
    val (triggerInteraction, triggerHovered) = rememberSocialHover()
    // Accent while the list is open, hover border on hover, plain border otherwise.
    val triggerBorderColor by animateColorAsState(when {
        open.value -> OneConfigTheme.accent
        triggerHovered -> socialHoverBorder
        else -> socialBorderColor
    })
    val triggerBackground by animateColorAsState(if (open.value) OneConfigTheme.accent else socialDropdownBackground)
    // The trigger's live size: the popup below matches its width so the list reads as the
    // trigger's own extension.
    var triggerSize by remember { mutableStateOf(IntSize.Zero) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // onSizeChanged comes before clip and padding, so it records the trigger's full laid-out
        // size. A click toggles the shared open state, which lets a caller-supplied MutableState
        // control or observe the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .onSizeChanged { triggerSize = it }
                .clip(socialFieldShape)
                .background(triggerBackground)
                .border(socialBorderWidth, triggerBorderColor, socialFieldShape)
                .hoverable(triggerInteraction)
                .clickableWithSound("$label, ${labelFor(selected)}", shape = socialFieldShape) { open.value = !open.value }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Chevron flips as the list opens/closes.
            val chevronRotation by animateFloatAsState(if (open.value) 180f else 0f)
            // ink is the accent text colour while open and null otherwise, so each element falls
            // back to its own default colour when closed.
            val ink = if (open.value) OneConfigTheme.current.accentTextColor else null
            SocialText(label, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterStart), color = ink ?: socialTextSecondary)
            // The 22dp end padding keeps the selected value clear of the 14dp chevron that shares
            // the CenterEnd slot.
            SocialText(labelFor(selected), fontSize = 14.sp, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 22.dp), color = ink ?: socialTextPrimary)
            ThemedIcon("assets/polyplus/mainmenu/chevron-up.svg", ink ?: socialTextPrimary, 14.dp, Modifier.align(Alignment.CenterEnd).rotate(chevronRotation))
        }
        // EscapeCloses is composed only while the list is open, so Escape has no effect here when
        // it is closed.
        if (open.value) {
            // Escape closes the list.
            EscapeCloses { open.value = false }
            // 4dp gap; open below when it fits, flip above otherwise.
            val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
            // The provider is rebuilt only when the pixel gap changes, for example after a density
            // change.
            val popupPositionProvider = remember(gap) {
                object : PopupPositionProvider {
                    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
                        // Example: with a window 600px tall, an anchor spanning 462 to 500 and a
                        // popup 200px tall, below = 504. Since 704 > 600, the list flips above to
                        // 462 − 4 − 200 = 258.
                        val below = anchorBounds.bottom + gap
                        val y = if (below + popupContentSize.height <= windowSize.height) {
                            below
                        } else {
                            (anchorBounds.top - gap - popupContentSize.height).coerceAtLeast(0)
                        }
                        // The left edge follows the trigger but is clamped so the list stays
                        // inside the window. A 220px list under an anchor at x 700 in an 800px
                        // window lands at 580, and a list wider than the window goes to 0.
                        val x = anchorBounds.left.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        return IntOffset(x, y)
                    }
                }
            }
            // Closing through onDismissRequest writes the same open flag the trigger toggles, so
            // the two stay in sync.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { open.value = false },
                properties = PopupProperties(focusable = true),
            ) {
                // triggerSize is still IntSize.Zero before the first measure, which makes
                // SocialDropdownList fall back to 220dp.
                SocialDropdownList(widthPx = triggerSize.width) {
                    // Each row is marked when option == selected, so equal duplicate options are
                    // all marked. Choosing a row calls onSelect before closing the list.
                    options.forEach { option ->
                        MenuItem(
                            labelFor(option),
                            null,
                            null,
                            MenuItemSize.Compact,
                            false,
                            option == selected,
                            true,
                            null,
                            Modifier,
                            null,
                        ) { onSelect(option); open.value = false }
                    }
                }
            }
        }
    }
}

/** The dropdown's popup chrome: one frosted, rounded, bordered panel holding the rows.
 *  [widthPx] matches the trigger; 220dp when it isn't known yet. */
@Composable
private fun SocialDropdownList(widthPx: Int, content: @Composable ColumnScope.() -> Unit) {
    val density = LocalDensity.current
    // Pixels are turned back into dp with the current density so the panel's width equals the
    // trigger's measured width.
    val width = if (widthPx > 0) with(density) { widthPx.toDp() } else 220.dp
    // sceneFrost is applied before clip and background, and rows are spaced 4dp apart inside 6dp
    // of padding.
    Column(
        modifier = Modifier
            .width(width)
            .sceneFrost(16.dp)
            .clip(socialPanelShape)
            .background(socialPopupBackground)
            .border(socialBorderWidth, socialBorderColor, socialPanelShape)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

/* ---------- toggle ---------- */

/** On/off pill: accent track when [checked], [offColor] otherwise, with a spring-animated thumb. */
@Composable
fun SocialSwitch(checked: Boolean, width: Dp, height: Dp, offColor: Color) {
    val t = OneConfigTheme.current
    val inset = 3.dp
    val trackColor by animateColorAsState(if (checked) OneConfigTheme.accent else offColor)
    // The thumb travels from inset to width − height + inset. With width 40dp and height 22dp, the
    // 16dp thumb ends at 21dp, leaving its right edge at 37dp, 3dp from the end.
    val offset by animateDpAsState(if (checked) width - height + inset else inset, spring())
    Box(
        modifier = Modifier.size(width, height).clip(t.circleShape).background(trackColor),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The thumb's diameter is the track height minus both insets, so it keeps the same 3dp
        // margin on top and bottom.
        Box(Modifier.offset(x = offset).size(height - inset * 2).background(t.controlThumbColor, t.circleShape))
    }
}
