package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Square 30dp icon button; the label is used only by the click modifier, so it has no effect while
 * disabled.
 */
@Composable
fun AccountActionIcon(icon: String, color: Color, enabled: Boolean, label: String? = null, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(ppShape(6.dp))
            .graphicsLayer {
                // Disabled actions are drawn at half opacity, and the chain below adds no click
                // modifier for them, so they do not respond to clicks.
                alpha = if (enabled) {
                    1f
                } else {
                    0.5f
                }
            }
            .then(if (enabled) Modifier.clickableWithSound(label, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // An 18dp icon centred in the 30dp box leaves 6dp on each side.
        ThemedIcon(icon, color, 18.dp)
    }
}

// Verification link shown inside the Microsoft login popup.
@Composable
private fun MicrosoftLoginPopupVerificationText(verificationUri: String) {
    SocialText(
        text = verificationUri,
        fontSize = 13.sp,
        color = OneConfigTheme.accent,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}
