package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.popupMaxHeight
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.trackScreenFocus
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.compat.LinkedModMenus

/**
 * Side length, in dp, of image icons in menu entries.
 */
private val MENU_ICON_SIZE = 16.dp

/**
 * Margin handed to popupMaxHeight when capping the popup panel's height.
 */
private val POPUP_EDGE = 12.dp

/**
 * One menu row: a logo-or-glyph icon, the label, and an optional muted detail, with the pill chrome
 * of [rowFrame]. A non-null [dangerInk] tints it as a destructive row, stronger on hover. [enabled]
 * and [disabledAlpha] control whether and how faint a row reads.
 */
@Composable
internal fun MenuRowContent(
    height: Dp,
    dangerInk: Color?,
    hovered: Boolean,
    enabled: Boolean,
    disabledAlpha: Float,
    interaction: MutableInteractionSource,
    label: String,
    onClick: () -> Unit,
    logo: ImageBitmap?,
    ink: Color,
    icon: String,
    size: TextUnit,
    detail: String?,
) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .height(height)
        .then(
            // Destructive rows get liquid glass only on the Liquid Glass theme.
            if (dangerInk == null || !liquidGlassTheme) Modifier
            else Modifier.liquidGlass(socialFieldShape, false),
        )
        .then(
            if (dangerInk == null) Modifier else Modifier.background(
                dangerInk.copy(alpha = if (hovered && enabled) 0.2f else 0.1f),
                socialFieldShape,
            ),
        )
        .rowFrame(false, hovered && enabled)
        // An unavailable row is drawn at reduced opacity.
        .graphicsLayer { alpha = if (enabled) 1f else disabledAlpha }
        .hoverable(interaction)
        .oneConfigClickable(
            label,
            onClick = onClick,
            enabled = enabled,
            showFocusRing = false,
            interactionSource = interaction,
        )
        .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // A non-null logo takes the icon slot in place of the text glyph, so a row never shows both.
    if (logo != null) ModMenuLogo(logo, ink) else PauseGlyph(icon, ink)
    // The weight gives the label all remaining width, pushing any detail to the trailing edge. One
    // line with an ellipsis keeps long labels from changing the fixed row height.
    Text(
        label,
        modifier = Modifier.weight(1f),
        color = ink,
        style = OneConfigTheme.current.typography.body.copy(fontSize = size, fontWeight = FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
    // The detail has no weight, so the Row measures it first at its natural width and the weighted
    // label shrinks to what is left.
    if (detail != null) Text(
        detail,
        color = OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/**
 * Nearest-neighbour sampling (FilterQuality.None) keeps small images sharp when scaled to
 * MENU_ICON_SIZE instead of blurring them.
 */
@Composable
private fun MoreEntryImage(image: ImageBitmap) =
    Image(
        image,
        contentDescription = null,
        modifier = Modifier.size(MENU_ICON_SIZE),
        filterQuality = FilterQuality.None,
    )

/** Content of the anchored popup: the panel, capped to the popup's maximum height. */
@Composable
private fun MorePopupContent(
    screen: OneClientPauseScreen,
    routes: Boolean,
    game: Boolean,
    hidden: Set<Int>?,
) {
    // The panel height is capped by popupMaxHeight with POPUP_EDGE. focusGroup makes its entries
    // one group for keyboard focus traversal.
    MorePanel(
        screen,
        modifier =
            Modifier
                .heightIn(max = popupMaxHeight(POPUP_EDGE))
                .blockPointer()
                .trackScreenFocus()
                .focusGroup(),
        routes = routes,
        game = game,
        hidden = hidden,
    )
}

@Composable
private fun MorePanelMoreEntry(
    entry: PauseEntry,
    onClose: () -> Unit,
) = MoreEntry(entry, onClose)

@Composable
private fun MorePanelLinkedEntry(
    entry: LinkedModMenus.Entry,
    onClose: () -> Unit,
) = LinkedEntry(entry, onClose)
