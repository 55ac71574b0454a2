/*
 * Renders two pieces of a wardrobe picker grid: a round badge that marks an equipped item and a
 * tile that invites browsing for more. Both take colors and shapes from PolyTheme. The tile's
 * highlighted flag sets its icon, text and border color, and its click goes to the caller's
 * onClick.
 */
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
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ItemSelectionStyle
import org.melmevik.design.ui.components.SelectionDefaults
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon

/** Small round accent badge with a check mark. */
@Composable
private fun EquippedCheck(modifier: Modifier) {
    // The badge is clipped to a circle before it is filled, so the accent fill stays round.
    Box(
        modifier = modifier.size(18.dp).clip(CircleShape).background(PolyTheme.accent),
        contentAlignment = Alignment.Center,
    ) {
        // It uses the selected accent content color so the check contrasts with the accent fill.
        // At 12 dp it leaves a 3 dp margin inside the 18 dp badge.
        LobbyIcon("check", SelectionDefaults.itemContentColor(true, ItemSelectionStyle.Accent), 12.dp)
    }
}

/** Muted "Get more" tile inviting the user to browse the marketplace. */
@Composable
private fun GetMoreTile(highlighted: Boolean, onClick: () -> Unit) {
    val theme = PolyTheme.current
    // Muted by default; the highlighted state swaps in the theme accent.
    val color = if (highlighted) PolyTheme.accent else theme.textColorSecondary
    // Clip, border and control share this shape, so the outline, click area and hover indication
    // all match.
    val shape = PolyTheme.shape(TileRadius)
    val border = if (highlighted) {
        Modifier.border(1.5.dp, PolyTheme.accent, shape)
    } else {
        Modifier.border(1.dp, theme.textColorSecondary.copy(alpha = 0.25f), shape)
    }
    // The tile fills the cell's width, and the 0.8 ratio sets its height to width divided by 0.8,
    // so an 80 dp wide tile is 100 dp tall. Padding comes last and insets only the content.
    Column(
        modifier = Modifier.fillMaxWidth().aspectRatio(0.8f).clip(shape)
            .then(border)
            .control("Get more in the Marketplace", onClick = onClick, shape = shape, indication = OutlineOnHover)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ThemedIcon("plus", color, 16.dp)
        Text("Get more", color = color, style = theme.typography.small, align = TextAlign.Center)
    }
}
