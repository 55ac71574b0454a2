package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.polyplus.client.gui.socialWindowScrim

/**
 * Shows [content] either bare, filling the parent, or (with [chrome]) inside a centred shell panel
 * over a scrim that calls [onBack] when clicked.
 */
@Composable
private fun BoxScope.ModalContent(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    val reveal = rememberReveal()
    if (!chrome) {
        // At reveal 1 the bare content is scaled to 96% and drawn at 40% opacity; at reveal 0 it
        // is untouched.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = 1f - reveal * .04f; scaleY = 1f - reveal * .04f; alpha = 1f - reveal * .6f },
        ) { content() }
        // Returning here means bare mode never draws the scrim, so no click outside calls onBack.
        return
    }

    // Kept across recompositions; with no indication, scrim clicks draw no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(socialWindowScrim)
            .notFocusable()
            .clickable(interactionSource = scrimInteraction, indication = null, onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        ShellPanel(
            title = title,
            onBack = onBack,
            shell = shell,
            modifier = Modifier
                .shellModalSize()
                .graphicsLayer {
                    // At reveal 1 the panel sits 36 px lower, is scaled to 97.5% and drawn at half
                    // opacity; at reveal 0 it is untouched.
                    translationY = reveal * 36f
                    scaleX = 1f - reveal * .025f
                    scaleY = 1f - reveal * .025f
                    alpha = 1f - reveal * .5f
                }
                .notFocusable()
                // Swallows clicks so they don't reach the scrim behind the panel.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            chrome = true,
            content = { content() },
        )
    }
}
