package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility

/**
 * The onboarding hub, as one screen rendered through the Compose host. It draws its own
 * panorama, blur and menu background underneath the Compose content.
 */
class PolyPlusOnboardingScreen : OneConfigComposeScreen(null, null, OneConfigComposeScreen.RenderMode.Continuous) {

    private var firstFrameDrawn = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Accessibility keys are checked before key capture, so a pending capture cannot take
        // them.
        if (StartupAccessibility.handleKey(key, modifiers)) return true
        if (OnboardingKeyCapture.capture(key)) return true
        // Escape is always consumed here.
        if (key == 41) return true
        return false
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Until the panorama is ready, the blur and menu background draw without it.
        if (MenuPanorama.panoramaReady()) Minecraft.getInstance().gameRenderer.panorama().extractRenderState(ctx, width, height)

        // Order matters: the blur covers what is drawn before it, so it comes after the panorama
        // and before the background and Compose content.
        ctx.blurBeforeThisStratum()
        MenuBackgroundPass.renderInline(ctx)
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)

        // Runs after the content so each frame's accessibility work follows the drawn UI.
        StartupAccessibility.frame()
    }

    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Dirt tiling and the vanilla blur both sit under the screen; this surface draws its own.
    }

    @Composable
    override fun Content() {
        // Popup sounds are off on this screen.
        ProvidePopupSounds(false) {
        }
    }
}
