package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle

// Shows a title, a short note about capes and a button that turns on online services.
@Composable
internal fun CapesOnlyPanel(
    onTurnOn: () -> Unit,
    modifier: Modifier,
) {
    // The caller's modifier sizes and places the panel, and its three children sit 12 dp apart.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelTitle("Minecraft capes only")
        // Colour and text style come from the current OneConfig theme at composition.
        Text(
            "Cosmetics and outfits need online services. Your Minecraft capes still work.",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.body,
        )
        // The click is only forwarded to onTurnOn; turning on the services is left to the caller.
        TextButton("Turn on online services", modifier = Modifier.fillMaxWidth(), style = ControlStyle.Primary, size = ControlSize.Large, onClick = onTurnOn)
    }
}
