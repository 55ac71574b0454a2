/*
 * Draws one pause-menu row whose hover state drives three things: the tooltip, the danger
 * background strength and the frame highlight. A disabled row is dimmed and gets no click handler,
 * but it still tracks hover.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame

/** Clickable, hoverable pause-menu row with an icon or logo, a label, an optional detail and an optional tooltip. */
@Composable
fun MenuRow(
    icon: String,
    label: String,
    detail: String? = null,
    height: Dp = 44.dp,
    size: TextUnit = 16.sp,
    danger: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    logo: ImageBitmap? = null,
    onClick: () -> Unit
) {
    // The interaction is attached with hoverable on the row below, so pointer hover over the row
    // reaches it.
    val (interaction, hovered) = rememberSocialHover()
    // One tint is shared by the glyph or logo and the label, so a danger row recolours both. The
    // detail text keeps its muted colour either way.
    val ink = if (danger) socialDangerText else socialTextPrimary
    // The tooltip popup shares the Box with the row so it is laid out over it.
    Box(contentAlignment = Alignment.TopStart) {
        // Hover is not gated by enabled here, so a disabled row still shows its tooltip.
        if (tooltip != null && hovered) TooltipPopup(tooltip, TooltipPlacement.AboveCenter, maxWidth = 320.dp)
        // A danger row's background is 0.2 alpha only when hovered and enabled, otherwise 0.1. The
        // graphicsLayer alpha of 0.4 then dims everything, background included. Hover is always
        // attached, but the click only when enabled.
        Row(
            Modifier.fillMaxWidth().height(height).let { if (danger) it.background(socialDangerText.copy(alpha = if (hovered && enabled) 0.2f else 0.1f), socialFieldShape) else it }
                .rowFrame(false, hovered && enabled)
                .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
                .hoverable(interaction)
                .then(if (enabled) Modifier.clickableWithSound(label = label, onClick = onClick) else Modifier)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A supplied logo replaces the glyph entirely, so icon is ignored in that case.
            if (logo != null) {
                ModMenuLogo(logo = logo, tint = ink)
            } else {
                PauseGlyph(icon = icon, tint = ink)
            }
            // The weight takes all leftover width, which pushes the optional detail to the row's
            // right edge.
            Label(label, size, Modifier.weight(1f), color = ink, fontWeight = FontWeight.Medium)
            if (detail != null) Label(detail, 12.sp, color = mutedText)
        }
    }
}
