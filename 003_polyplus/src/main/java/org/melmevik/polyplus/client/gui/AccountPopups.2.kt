/*
 * Shows the device-code sign-in popup as a modal over a scrim, passing every parameter through
 * unchanged to a body composable that lays out the content. The same cancel callback is used for
 * dismissing the scrim and inside the body.
 */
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

/** Renders the Microsoft device-code login popup. */
@Composable
fun MicrosoftLoginPopup(
    code: String,
    verificationUri: String,
    browserAuthUrl: String,
    status: String?,
    onCancel: () -> Unit,
) {
    // Dismissing the scrim calls onCancel, so closing the modal from outside counts as cancelling
    // the login.
    SocialModalScrim(onDismiss = onCancel) {
        // The arguments are positional and in a different order from this function's own
        // parameters, so code and verificationUri come last; status may be null.
        microsoftLoginPopupBody(browserAuthUrl, status, onCancel, code, verificationUri)
    }
}
