package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import java.util.UUID

@Composable
private fun DropdownPillChevron(chevronTint: State<Color>, chevronAngle: State<Float>) {
    // Reading both state values here recomposes the icon when the tint or angle changes. An angle
    // of 0 leaves the chevron pointing up.
    Icon("assets/polyplus/mainmenu/chevron-up.svg", chevronTint.value, Modifier.size(16.dp).rotate(chevronAngle.value))
}

@Composable
private fun AccountPillHead(localId: UUID?, headShape: Shape) {
    if (localId != null) {
        PlayerHead(player = localId, size = 28.dp, shape = headShape)
    } else {
        // Without a player id, the bundled avatar stands in, clipped to the same shape and cropped
        // to 28 dp, so the pill keeps one size either way.
        RasterImage(
            path = "assets/polyplus/mainmenu/avatar.png",
            modifier = Modifier.size(28.dp).clip(headShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun AccountPillChevron(chevronTint: State<Color>) {
    // Fixed 180° turn: the up-chevron always points down here.
    Icon("assets/polyplus/mainmenu/chevron-up.svg", chevronTint.value, Modifier.size(16.dp).rotate(180f))
}

// ========================================================================= //
//  QuickPlay entry type index
// ========================================================================= //

// -1 for null, 0 for a server, 1 for a world, 2 for any other entry.
private fun QuickplayEntry?.typeIndex(): Int = when (this) {
    null -> -1
    is QuickplayEntry.Server -> 0
    is QuickplayEntry.World  -> 1
    else -> 2
}
