package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.A11y
import org.melmevik.polyplus.client.gui.SocialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.ModLogo

val POPUP_EDGE = A11y.ScaledInt(8).toFloat()

private val MOD_LOGO_SIZE = A11y.ScaledInt(15).toFloat()

/** Hint for how many mod controls only work here; null when there are none. */
private fun uncapturedHint(count: Int): String? = when (count) {
    // Zero gives null, so callers can show no hint at all instead of a "0 mod controls" message.
    0 -> null
    // One gets the singular wording; any larger count is inserted as is, e.g. 3 gives "3 mod
    // controls only work here".
    1 -> "1 mod control only works here"
    else -> "$count mod controls only work here"
}

/**
 * Click-to-dismiss layer filling the parent box: a click on it closes the More popup.
 * It is kept out of focus traversal.
 */
@Composable
fun BoxScope.MoreDismiss(screen: OneClientPauseScreen) = Box(
    Modifier
        .matchParentSize()
        .notFocusable()
        .oneConfigClickable(null, onClick = { screen.moreOpen = false }),
)

/**
 * Linked-mod logo, tinted with [tint] and centred in an 18dp box.
 */
@Composable
private fun ModMenuLogo(logo: ImageBitmap, tint: Color) = Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
    // The fixed 18dp box keeps the row layout the same whatever MOD_LOGO_SIZE works out to, with
    // the logo centred inside it.
    ModLogo(logo, MOD_LOGO_SIZE, tint)
}

/**
 * Card row with a [tooltip] shown above it on hover. It lights up when hovered or [active], but
 * only if [onClick] is set. [label] is the accessible name and defaults to [tooltip]; [content]
 * gets whether the card is lit.
 */
@Composable
fun CardRow(
    modifier: Modifier = Modifier,
    tooltip: String? = null,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    label: String? = tooltip,
    content: @Composable RowScope.(hovered: Boolean) -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    val hovered = hover.hovered
    // Only light up when there's something to click.
    val lit = (hovered || active) && onClick != null
    TooltipBox(tooltip, placement = TooltipPlacement.AboveCenter) {
        // Without onClick the caller's modifier is used unchanged, so the row takes no clicks and
        // the hover interaction source is not attached to it.
        val accBase = onClick?.let { modifier.oneConfigClickable(interactionSource = interaction, onClick = it) } ?: modifier
        val acc = accBase.semantics {
            contentDescription = label ?: ""
            // The Button role is set only for clickable rows, so a static card is not announced as
            // a button.
            if (onClick != null) role = Role.Button
        }
        Row(
            acc,
            // Vertically centre the content inside the card.
            verticalAlignment = Alignment.CenterVertically,
            content = { content(lit) },
        )
    }
}

/**
 * Single-line label using tabular figures (`tnum`), so numbers of the same length take the same
 * width. Clips instead of wrapping. Weight defaults to Medium.
 */
@Composable
fun TabularLabel(
    text: String,
    size: TextUnit,
    color: Color = SocialTextPrimary,
    weight: FontWeight? = FontWeight.Medium,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
) = Text(
    text = text,
    color = color,
    style = OneConfigTheme.typography.body.copy(fontSize = size, fontWeight = weight, fontFeatureSettings = "tnum"),
    textAlign = align,
    maxLines = 1,
    softWrap = false,
    overflow = TextOverflow.Clip,
    modifier = modifier,
)
