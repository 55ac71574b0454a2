// The look of PauseKit's MorePopup, declared in no part: its surface shape and colours (a dark chip
// surface, subtle white borders and dividers, light text), the Lucide icon names it shows and the
// icon button it lists them with.
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon

internal val PopupSurfaceShape = RoundedCornerShape(10.dp)
internal val ChipActiveBg = Color(0xFF24262B)
internal val BorderSubtle = Color.White.copy(alpha = 0.12f)
internal val BorderDivider = Color.White.copy(alpha = 0.08f)
internal val TextPrimary = Color(0xFFF1F2F4)
internal val WhiteAlpha06 = Color.White.copy(alpha = 0.06f)

/** Lucide icons by name: the icon path each one is drawn from. */
internal object Lucide {
    const val Pin = "assets/polyplus/icons/lucide/pin.svg"
}

/** A [size]-tall button showing [icon] at [iconSize] in [tint] over [backgroundColor]; [contentDescription] names it. */
@Composable
internal fun LucideButton(
    icon: String,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp,
    iconSize: Dp,
    tint: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
) = Box(
    modifier.height(size).clip(RoundedCornerShape(6.dp)).background(backgroundColor)
        .semantics { this.contentDescription = contentDescription; role = Role.Button }
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
) {
    Icon(icon, tint, Modifier.size(iconSize))
}
