package org.melmevik.polyplus.client.gui.screens

import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout

/* Viewport used for pages. */
@Composable
private fun PageViewport(content: @Composable BoxScope.() -> Unit) = RootSize { widthPx, heightPx ->
    Box(modifier = Modifier.fillMaxSize(), content = content)
}

/* Viewport used for modals. */
@Composable
private fun ModalViewport(content: @Composable BoxScope.() -> Unit) = RootSize { widthPx, heightPx ->
    Box(modifier = Modifier.fillMaxSize(), content = content)
}

/* Animates from 0 to 1 once, right after the first composition. */
@Composable
private fun rememberReveal(): Float {
    var shown by remember { mutableStateOf(false) }
    // The effect runs after the first frame, so the page is first drawn at 0 and then animates to
    // 1; setting the flag during composition would skip the fade.
    LaunchedEffect(Unit) { shown = true }
    val reveal by Motion.animateFloatAsState(
        if (shown) 1f else 0f,
        tween(durationMillis = 220, easing = FastOutSlowInEasing),
    )
    return reveal
}

/* Fades the page in; draws it bare, or inside the lobby chrome and shell panel when [chrome] is set. */
@Composable
private fun BoxScope.PageContent(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    val reveal = rememberReveal()
    val motion = Modifier.graphicsLayer {
        alpha = reveal
        // Offset falls with the reveal: at 0 the page sits 10px lower, at 0.5 it sits 5px lower,
        // and at 1 it is in place.
        translationY = if (lift) (1f - reveal) * 10f else 0f
    }
    if (!chrome) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(motion),
            contentAlignment = Alignment.TopStart,
            content = { content() },
        )
        // Returning here keeps the bare page from also drawing the chrome and shell.
        return
    }
    LobbyDarkChrome {
        // The backdrop only fades; it never takes the lift, so it stays still while the panel
        // slides.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = reveal })
    }
    // Padding comes before widthIn, so the width cap applies inside the margins and fillMaxSize
    // cannot grow past it.
    val shellModifier = Modifier
        .align(Alignment.TopCenter)
        .padding(
            start = LobbyLayout.margin,
            top = LobbyLayout.top,
            end = LobbyLayout.margin,
            bottom = LobbyLayout.margin,
        )
        .widthIn(max = FrameMaxWidth)
        .fillMaxSize()
        .then(motion)
    ShellPanel(
        title = title,
        onBack = onBack,
        shell = ScreenShell.Lobby,
        modifier = shellModifier,
    ) { content() }
}
