package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.melmevik.polyplus.client.gui.MenuBackdrop
import org.melmevik.polyplus.client.gui.MenuGlass
import org.melmevik.polyplus.client.gui.MenuPanorama
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.lobbyshell.localGlassRegistry

private fun rootSizeGet(measured: androidx.compose.runtime.MutableState<IntSize>) = measured.value

private fun rootSizeSet(measured: androidx.compose.runtime.MutableState<IntSize>, size: IntSize) {
    measured.value = size
}

private fun revealShownGet(shown: androidx.compose.runtime.MutableState<Boolean>) = shown.value

private fun revealShownSet(shown: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    shown.value = value
}

private fun revealProgress(reveal: androidx.compose.runtime.State<Float>) = reveal.value

@Composable
private fun BoxScope.MenuFrame(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    // Remembered so each recomposition reuses one MenuGlass instead of creating a new one.
    val glass = remember { MenuGlass() }
    // The panorama draws its own backdrop; otherwise paint the glass backdrop here.
    if (!MenuPanorama.panoramaBackdrop()) {
        MenuBackdrop(Modifier.fillMaxSize(), glass)
    }
    // Descendants read the same glass instance that the backdrop above was given.
    CompositionLocalProvider(localGlassRegistry provides glass) {
        menuFrameContent(title, onBack, chrome, content)
    }
}

@Composable
private fun BoxScope.InGameFrame(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) = LobbyDarkChrome { inGameFrameContent(title, onBack, chrome, content) }

// Picks the viewport and frame for the host's current shell.
@Composable
private fun ShellBody(
    host: ScreenHost,
    title: String,
    chrome: Boolean,
    lift: Boolean,
    content: @Composable () -> Unit,
) {
    when (host.shell) {
        ScreenShell.Lobby -> PageViewport {
            // Remembering the bound reference keyed on host keeps the same onBack instance across
            // recompositions, so the frame isn't handed a new lambda each time. It is rebuilt only
            // when host changes. Only the lobby shell gets a page viewport and the lift flag.
            LobbyFrame(title, remember(host) { host::close }, chrome, lift, content)
        }
        ScreenShell.Menu -> ModalViewport {
            MenuFrame(title, remember(host) { host::close }, chrome, content)
        }
        ScreenShell.InGame -> ModalViewport {
            InGameFrame(title, remember(host) { host::close }, chrome, content)
        }
    }
}
