package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The onboarding flow as its own full-screen page, rendered continuously over the
 * panorama and the menu backdrop.
 */
class PolyPlusOnboardingScreen : OneConfigComposeScreen(renderMode = RenderMode.Continuous) {
    private var firstFrameDrawn = false

    /** The onboarding flow as the screen's entire content. */
    @Composable
    override fun Content() {
        // Popup sounds are turned off for the onboarding content.
        ProvidePopupSounds(false) {
            // Done opens the PolyPlus menu itself: terms declined keep the onboarding due, so
            // MainMenuReplacement.create() would bring this screen back.
            OnboardingFlow(OnboardingHost.Lobby, Modifier.fillMaxSize().wrapContentSize(), onComplete = { ClientPlatform.setScreen(PolyPlusMainMenuScreen()) })
        }
    }

    // The onboarding handlers get every key first; Escape is swallowed so it never reaches
    // the default handling.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        StartupAccessibility.handleKey(key, modifiers) || OnboardingKeyCapture.capture(key) ||
            key == GLFW.GLFW_KEY_ESCAPE

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The panorama and backdrop are drawn inline, before the composition.
        if (MenuPanorama.panoramaReady()) {
            // When the panorama is not ready, only the backdrop is drawn beneath the composition.
            Minecraft.getInstance().gameRenderer.panorama.extractRenderState(ctx, this.width, this.height, true)
        }
        // The order matters: the panorama sits below the blur and the backdrop, and the
        // composition is drawn on top.
        ctx.blurBeforeThisStratum()
        MenuBackgroundPass.renderInline(ctx)
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
        // Runs after the composition has drawn this frame.
        StartupAccessibility.frame()
    }

    // Intentionally empty: the backdrop is drawn in extractRenderState.
    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
    }
}
