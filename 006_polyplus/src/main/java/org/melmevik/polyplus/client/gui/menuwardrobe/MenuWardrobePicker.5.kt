package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon

/**
 * Zero radius keeps tiles square. Every tile shape derives from this value, so clip, border and
 * hover outline line up.
 */
private val TileRadius: Dp = 0.dp

// Hover feedback for tiles: outline only, no background change.
private val OutlineOnHover: ControlIndication = ControlIndication(
    bg = ControlIndication.Bg.None,
    outline = ControlIndication.Outline(ControlIndication.OutlineColor.Border, 1.dp),
)

// Round accent badge with a check mark, drawn on the equipped tile.
@Composable
private fun EquippedCheck(modifier: Modifier) {
    Box(
        modifier = modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(OneConfigTheme.accent),
        contentAlignment = Alignment.Center,
    ) {
        // A 12dp icon in the 18dp badge leaves 3dp on each side. The selected accent content color
        // keeps it readable on the accent fill.
        LobbyIcon("check", SelectionDefaults.itemContentColor(selected = true, style = ItemSelectionStyle.Accent), 12.dp)
    }
}

@Composable
private fun GetMoreTile(onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    val tertiary = theme.textColorSecondary
    val shape = OneConfigTheme.shape(TileRadius)
    // Modifier order matters: clip and border cover the full tile, the hover outline uses the same
    // shape, and padding comes last so only the content is inset. Height is width / 0.8, so an
    // 80dp-wide tile is 100dp tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.8f)
            .clip(shape)
            .border(1.dp, theme.textColorSecondary.copy(alpha = 0.25f), shape)
            .oneConfigClickable(
                label = "Get more in the Marketplace",
                shape = shape,
                indication = OutlineOnHover,
                onClick = onClick,
            )
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and label share one muted color.
        ThemedIcon("plus", tertiary, 16.dp)
        Text("Get more", color = tertiary, style = theme.typography.small, textAlign = TextAlign.Center)
    }
}
