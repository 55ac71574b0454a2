/*
 * Shows the onboarding flow in a continuously redrawn screen with popup sounds off, and paints its
 * own backdrop under the Compose content each frame.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_310
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility

/**
 * The onboarding screen: a continuously rendered OneConfig screen that hosts the onboarding flow over
 * the menu background.
 */
class PolyPlusOnboardingScreen : OneConfigComposeScreen(
    parent = null,
    renderMode = OneConfigComposeScreen.RenderMode.Continuous
) {
    private var firstFrameDrawn = false

    /**
     * Accessibility handling goes first, then onboarding key capture; Escape is always reported as
     * handled.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        StartupAccessibility.handleKey(key, modifiers) || OnboardingKeyCapture.capture(key) ||
            key == GLFW.GLFW_KEY_ESCAPE

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        method_57728(ctx, tickDelta)
        // Not on the very first frame
        if (firstFrameDrawn) class_310.method_1551().field_1773.method_57796()
        MenuBackgroundPass.renderInline(ctx)
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        firstFrameDrawn = true
        StartupAccessibility.frame()
    }

    /**
     * The background hook is empty; the menu background pass in the render method paints the
     * backdrop.
     */
    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) = Unit

    @Composable
    fun Content() {
        ProvidePopupSounds(false) {
            OnboardingFlow()
        }
    }
}
