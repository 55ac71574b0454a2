package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.lobby.StartupOverlay

/**
 * The onboarding screen, drawn over the legacy panorama.
 */
class PolyPlusOnboardingScreen : OneConfigComposeScreen(parent = null, renderMode = OneConfigComposeScreen.RenderMode.Continuous) {

    private var firstFrameDrawn = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Flow keys first, as on the live menu.
        if (StartupAccessibility.handleKey(key, modifiers)) return true
        // Then the keys the current slide captures.
        if (OnboardingKeyCapture.capture(key)) return true
        // Escape is swallowed; every other key is left unhandled.
        return key == 41
    }

    override fun m_41805697() {
        // The panorama is set before the base screen's own handling runs.
        MenuPanorama.legacyPanorama()
        super.m_41805697()
    }

    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The base screen draws first, then the background pass, then the accessibility frame.
        super.m_93956703(mouseX, mouseY, tickDelta)
        MenuBackgroundPass.renderInline()
        StartupAccessibility.frame()
    }

    @Composable
    override fun Content() {
        ProvidePopupSounds(enabled = false) {
            OnboardingFlow()
        }
    }
}
