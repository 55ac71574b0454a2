package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun AddAccountButton(
    icon: String,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    // A disabled button stays transparent even while hovered.
    val background = if (isHovered && enabled) theme.componentBackground.copy(alpha = 0.4f) else Color.Transparent
    // Keying remember on enabled keeps one layer lambda across recompositions and builds a new one
    // only when enabled changes.
    val layer = remember(enabled) { { layerScope: GraphicsLayerScope -> addAccountButtonLayer(enabled, layerScope) } }

    // The clip comes before background so the hover fill follows the rounded shape; a disabled
    // button gets no click handler, so it neither responds nor plays a sound.
    Row(
        modifier = Modifier
            .clip(ppShape(8.dp))
            .background(background)
            .hoverable(interactionSource)
            .then(if (enabled) Modifier.clickableWithSound(text = text, onClick = onClick) else Modifier)
            .graphicsLayer(layer)
            .border(1.dp, theme.borderColor, ppShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ThemedIcon(icon, socialTextPrimary, 18.dp)
        SocialText(
            text = text,
            fontSize = 13.sp,
            modifier = Modifier.align(Alignment.CenterVertically),
            textAlign = TextAlign.Center,
        )
    }
}

/** Renders the Microsoft device-code login popup. */
@Composable
fun MicrosoftLoginPopup(
    code: String,
    verificationUri: String,
    browserAuthUrl: String,
    status: String?,
    onCancel: () -> Unit,
) {
    // Dismissing the scrim cancels the login, as onCancel does.
    SocialModalScrim(onDismiss = onCancel) {
        // These arguments are positional and ordered differently from this function's parameters,
        // so keep them matched when editing either signature.
        microsoftLoginPopupBody(browserAuthUrl, status, onCancel, code, verificationUri)
    }
}
