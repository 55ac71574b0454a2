package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * A [ComposeScreen] overlay that returns to [previousScreen] when dismissed. Out of game it draws
 * the menu background itself through [MenuBackgroundPass] before the Compose [content].
 */
abstract class OverlayScreen(private val previousScreen: class_437?) : ComposeScreen(ComposeScreen.RenderMode.CONTINUOUS) {

    // Set after the first frame has been rendered.
    private var firstFrameDrawn = false
    /**
     * Fade-in time is measured from construction, not from when the screen is first shown.
     */
    private val openedAt = System.currentTimeMillis()

    companion object {
        private const val OPEN_ANIMATION_MS = 250L
    }

    override fun method_25422(): Boolean = true

    private fun inGame(): Boolean = class_310.method_1551().field_1687 != null

    /**
     * Fade-in progress of the background blur while in game; zero out of game or when background
     * blur is disabled.
     */
    protected open fun blurAlpha(): Float {
        if (!inGame() || !ThemeConfig.enableBackgroundBlur) return 0f
        // For example, 125 ms after opening gives 0.5; from 250 ms on it stays at 1.
        val progress = (System.currentTimeMillis() - openedAt).toFloat() / OPEN_ANIMATION_MS
        return progress.coerceIn(0f, 1f)
    }

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The menu background is drawn before super, so the Compose content always paints over it.
        if (!inGame()) {
            method_57728(ctx, tickDelta)
            // Out of game: apply the game renderer's blur from the second frame on.
            if (firstFrameDrawn) class_310.method_1551().field_1773.method_57796()
            MenuBackgroundPass.renderInline(ctx)
        }
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        // Set only after super, so the first out-of-game frame skips the blur call.
        firstFrameDrawn = true
    }

    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The parent background is only drawn while in game.
        if (!inGame()) return
        super.method_25420(ctx, mouseX, mouseY, tickDelta)
    }

    // Whether the screen may currently be closed.
    protected open fun canDismiss(): Boolean = true

    // Consumes ESC while dismissal is blocked.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        key == GLFW.GLFW_KEY_ESCAPE && !canDismiss()

    fun dismiss() {
        // Switches back to the previous screen on the client thread, if this screen is still open.
        class_310.method_1551().execute {
            // Checked when the task runs, not when queued, so a stale dismiss never replaces a
            // newer screen.
            if (canDismiss() && ClientPlatform.currentScreen() === this) {
                ClientPlatform.setScreen(previousScreen)
            }
        }
    }

    /**
     * Routed through dismiss so the same checks apply.
     */
    override fun method_25419() = dismiss()

    @Composable
    protected abstract fun content(onDismiss: () -> Unit)

    @Composable
    override fun compose() {
        ProvideOneConfigTheme {
            Box(
                modifier = Modifier.fillMaxSize().wrapTabFocus(),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
            ) {
                content(::dismiss)
            }
        }
    }
}
