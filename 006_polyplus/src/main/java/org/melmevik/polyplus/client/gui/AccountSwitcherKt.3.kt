package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.launcher.MicrosoftAuth
import org.melmevik.polyplus.client.network.http.responses.LinkedAccountInfo
import org.melmevik.polyplus.client.social.DiscordLink

// Trailing control of the Discord row, picked from the sign-in and link state.
@Composable
private fun DiscordRowContent(
    link: LinkedAccountInfo?,
    signedOut: Boolean,
    state: State<DiscordLink.State>,
    confirmUnlink: MutableState<Boolean>,
) {
    val c = OneConfigTheme.current
    // Branch order sets priority: being signed out overrides every link state, and a pending link
    // or unlink wins over the linked or unlinked view.
    when {
        signedOut -> TextButton("Retry", { DiscordLink.retry() }, size = ControlSize.Compact)
        state.value.waiting -> TextButton("Cancel", { DiscordLink.cancel() }, size = ControlSize.Compact)
        state.value.unlinking -> Spinner(OneConfigTheme.accent)
        // The inline confirm only shows for a linked account.
        confirmUnlink.value && link != null -> {
            RowIcon("check", "Unlink Discord", socialDangerText, true) {
                // The confirm flag is cleared before unlinking, so once the unlink ends the row
                // goes back to the plain Unlink or Link button.
                confirmUnlink.value = false
                DiscordLink.unlink()
            }
            RowIcon("x-close", "Keep Discord linked", c.textColorSecondary, true) {
                confirmUnlink.value = false
            }
        }
        // This only opens the inline confirm; the actual unlink happens from the check icon.
        link != null -> TextButton("Unlink", { confirmUnlink.value = true }, size = ControlSize.Compact)
        // Link is offered only after the state has loaded; until then a spinner stands in.
        state.value.loaded ->
            TextButton("Link", { DiscordLink.link() }, style = ControlStyle.Primary, size = ControlSize.Compact)
        else -> Spinner(c.textColorSecondary)
    }
}

private fun ServiceRowGraphicsLayer(
    c: OneConfigUITheme,
    enabled: Boolean,
    graphicsLayer: GraphicsLayerScope,
) {
    // Writes into the given layer scope, so it must run inside a graphics layer block.
    graphicsLayer.alpha = if (enabled) 1f else c.disabledAlpha
}

// User code shown large and bold, with wider letter spacing.
@Composable
private fun MicrosoftUserCodeText(session: MicrosoftAuth.MicrosoftLoginSession, c: OneConfigUITheme) {
    Text(
        session.userCode,
        style = c.typography.body.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
        alignment = TextAlign.Center,
    )
}

@Composable
private fun MicrosoftVerificationUriText(session: MicrosoftAuth.MicrosoftLoginSession, c: OneConfigUITheme) {
    Text(session.verificationUri, Modifier.fillMaxWidth(), color = OneConfigTheme.accent, style = c.typography.small)
}
