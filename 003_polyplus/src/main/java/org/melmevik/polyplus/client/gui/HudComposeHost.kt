/*
 * Runs a Compose scene that is built on the first draw and then drawn each frame into the game's
 * draw context through an InlineCanvas. draw calls ensure to build the recomposer, the rendering
 * scope and the scene together. It then sizes the scene to the window, runs one recomposer frame,
 * lays out, and renders scaled to viewport pixels. A failure while starting or drawing adds to one
 * shared failure count, and draw calls close, which drops all three references so the next draw
 * rebuilds. Once the count reaches MAX_FAILURES, ensure stops building.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.SingleComposeSceneRenderingScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineExceptionHandler
import net.minecraft.class_332
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.internal.ui.compose.ComposeSceneContextImpl
import org.melmevik.oneconfig.internal.ui.compose.ComposeSupport
import org.melmevik.oneconfig.internal.ui.compose.RenderThreadDispatcher
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.oneconfig.internal.ui.compose.sceneDensity

/**
 * The Compose scene behind one HUD layer, drawn through an [InlineCanvas]. No scrim is drawn.
 */
class HudComposeHost(textureName: String, private val content: @Composable () -> Unit) {

    private val inline = InlineCanvas(textureName)

    /**
     * These three are set together in ensure and cleared together in close, so a non-null scene
     * means the recomposer and scope are present too.
     */
    private var scene: ComposeScene? = null
    private var recomposer: FrameRecomposer? = null
    private var scope: SingleComposeSceneRenderingScope? = null

    /**
     * Start and draw failures share this count, and nothing resets it, so three failures of either
     * kind end the host for good.
     */
    private var failures = 0

    /** The scene's Compose density, read at each draw; 1 when it cannot be read. */
    val density: Float
        get() = runCatching { sceneDensity() }.getOrDefault(1f)

    /** Draws this frame's Compose content into [graphics]. A failure while drawing closes the
     * scene, so a later frame starts it again. */
    fun draw(graphics: class_332?): Boolean {
        val width = Platform.screen().windowWidth()
        val height = Platform.screen().windowHeight()
        // A zero or negative window size skips the frame before the scene is started.
        if (width <= 0 || height <= 0) return false
        val scene = ensure() ?: return false
        val recomposer = this.recomposer ?: return false
        val scope = this.scope ?: return false
        return try {
            scene.density = Density(density)
            scene.size = IntSize(width, height)
            // The same timestamp goes to performFrame and to render, so composition and drawing
            // see one frame time.
            val nanos = System.nanoTime()
            recomposer.performFrame(nanos)
            scene.measureAndLayout()
            // Scales the window-sized layout to viewport pixels.
            val scale = (Platform.screen().viewportWidth().toFloat() / width).coerceAtLeast(0.01f)
            val target: (PolyCanvas) -> Unit = { canvas ->
                canvas.save()
                if (scale != 1f) canvas.scale(scale, scale)
                try {
                    scope.render(scene, recomposer, canvas, nanos)
                } finally {
                    canvas.restore()
                }
            }
            // Without a graphics context the frame is still composed and laid out, but nothing is
            // drawn and false is returned.
            graphics != null && inline.draw(graphics, target)
        } catch (t: Throwable) {
            LOGGER.error("Failed to draw a HUD Compose layer", t)
            failures++
            close()
            false
        }
    }

    fun close() {
        val oldScene = scene
        val oldRecomposer = recomposer
        // The fields are cleared before closing, so a close that throws cannot leave the old
        // objects reachable by draw. The scene closes before its recomposer.
        scene = null; recomposer = null; scope = null
        try {
            oldScene?.close()
        } catch (_: Throwable) {
        }
        try {
            oldRecomposer?.close()
        } catch (_: Throwable) {
        }
    }

    private fun ensure(): ComposeScene? {
        scene?.let { return it }
        // An unavailable Compose backend returns null without counting as a failure.
        if (failures >= MAX_FAILURES || !ComposeSupport.isAvailable()) return null
        return try {
            OneConfigUIScreen.stopWarmUp()
            PolyCompose.install()
            // Coroutine failures in this scene are logged instead of propagated.
            val newRecomposer = FrameRecomposer(
                RenderThreadDispatcher + CoroutineExceptionHandler { _, e -> LOGGER.error("HUD Compose layer failed", e) },
                {},
            )
            val sceneRendering = SingleComposeSceneRenderingScope { }
            val newScene = CanvasLayersComposeScene(
                newRecomposer,
                platformContext = ComposeSceneContextImpl.platformContext,
                invalidate = sceneRendering::onSceneInvalidation,
                invalidateLayers = sceneRendering::onSceneInvalidation,
            )
            // The new objects are not yet in the fields, so close() could not reach them. They are
            // closed here, and the rethrow lets the outer catch log and count the failure.
            try {
                newScene.setContent { content() }
            } catch (t: Throwable) {
                runCatching { newScene.close() }
                runCatching { newRecomposer.close() }
                throw t
            }
            // The fields are assigned only after setContent succeeds, so no scene without content
            // is ever kept.
            recomposer = newRecomposer
            scope = sceneRendering
            scene = newScene
            newScene
        } catch (t: Throwable) {
            LOGGER.error("Failed to start a HUD Compose layer", t)
            failures++
            null
        }
    }

    private companion object {
        val LOGGER = LogManager.getLogger("polyplus/hud-compose")

        /** Failures after which this host stops starting its scene again. */
        const val MAX_FAILURES = 3
    }
}
