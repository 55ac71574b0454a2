/*
 * A compose-hosted screen that shows the onboarding flow inside the OneConfig theme and redraws
 * every frame. Each draw first calls method_57728, then calls the game renderer's method_57796
 * from the second frame on. It then paints MenuBackgroundPass inline, composes the UI and ticks
 * StartupAccessibility. Key presses go first to StartupAccessibility and then to
 * OnboardingKeyCapture.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_757
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility

class PolyPlusOnboardingScreen : ComposeScreen(RenderMode.CONTINUOUS) {
    private var firstFrameDrawn = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // OnboardingKeyCapture only sees a key that StartupAccessibility declines. Escape returns
        // true even when neither handler takes it.
        return StartupAccessibility.handleKey(key, modifiers) || OnboardingKeyCapture.capture(key) || key == GLFW.GLFW_KEY_ESCAPE
    }

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        method_57728(ctx, tickDelta)
        if (firstFrameDrawn) {
            val gameRenderer: class_757 = class_310.method_1551().field_1773
            gameRenderer.method_57796()
        }
        MenuBackgroundPass.renderInline(ctx)
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        // This flag is set only after a full draw, so the renderer call above is skipped on the
        // first frame.
        firstFrameDrawn = true
        StartupAccessibility.frame()
    }

    /**
     * Left empty, so the only background is the inline pass drawn in method_25394.
     */
    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) = Unit

    @Composable
    override fun compose() {
        ProvideOneConfigTheme { OnboardingFlowHost() }
    }
}
