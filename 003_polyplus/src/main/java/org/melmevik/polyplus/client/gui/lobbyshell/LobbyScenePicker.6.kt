package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.socialTextSecondary

// A selectable scene row with a title, a detail line, hover styling and a trailing slot.
@Composable
private fun SceneRow(
    title: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit = {},
) {
    // Hover comes from the same source passed to hoverable below, which is turned off when the row
    // is disabled, so a disabled row never shows the hover border.
    val (interactionSource, hovered) = rememberSocialHover()
    // One shape serves both the border and the click modifier so their outlines match.
    val shape = ppShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .card(8.dp, selected)
            .border(1.dp, if (hovered && !selected && enabled) socialHoverBorder else Color.Transparent, shape)
            .hoverable(interactionSource, enabled)
            // Only a selected row reports its selection state to accessibility
            .then(if (enabled) Modifier.clickableWithSound(contentDescription = "$title, $detail", selected = selected.takeIf { it }, shape = shape, onClick = onClick) else Modifier)
            .padding(start = 12.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all width the trailing slot leaves, pinning trailing to the
        // end; the graphics layer covers only this column, not trailing.
        Column(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer { sceneRowGraphicsLayer(enabled, this) },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label(title, 14.sp, weight = FontWeight.Medium)
            Label(detail, 12.sp, color = socialTextSecondary)
        }
        trailing()
    }
}
