package org.melmevik.polyplus.client.ping

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import net.minecraft.class_1799
import net.minecraft.class_332
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.polyplus.client.gui.HudComposeHost

/** Draws [PingMarkers] frames through a Compose HUD layer, with an optional item rendered on top of it. */
object PingMarkersCompose {
    private val host = HudComposeHost("ping_markers", { Content() })

    private var frames: List<PingMarkers.Frame> = emptyList()
    private var now = 0L
    private var tick by mutableIntStateOf(0)
    private var itemStack: class_1799? = null
    private var itemX = 0f
    private var itemY = 0f
    private var itemScale = 1f

    fun draw(canvas: PingCanvas, graphics: class_332?, ordered: List<PingMarkers.Frame>, now: Long): Boolean {
        frames = ordered
        this.now = now
        itemStack = null
        // Bumping the ticker and sending apply notifications before drawing lets the draw block in
        // Layer see this call's new frame.
        tick++
        Snapshot.sendApplyNotifications()
        val composed = host.draw(graphics)
        // Emptied after drawing, so any draw of the layer outside this call finds no frames.
        frames = emptyList()
        // The item is taken and cleared before the composed check, so one placed in a failed draw
        // is never shown in a later call.
        val stack = itemStack
        itemStack = null
        if (!composed) return false
        if (stack != null) {
            // Raised so the item renders above the composed layer and is not covered by it.
            canvas.raise()
            canvas.push(itemX, itemY, itemScale)
            canvas.item(stack, 0, 0)
            canvas.pop()
        }
        return true
    }

    /** Record where the marker's item belongs; [draw] renders it above the composed layer. */
    internal fun placeItem(stack: class_1799, x: Float, y: Float, scale: Float) {
        itemStack = stack
        itemX = x
        itemY = y
        itemScale = scale
    }

    @Composable
    fun Content() {
        ProvideOneConfigTheme { Layer() }
    }

    /** A full-size layer that draws every marker frame with a [MarkerRenderer] built from the current theme. */
    @Composable
    fun Layer() {
        val theme = OneConfigTheme.current
        val measurer = rememberTextMeasurer()
        Spacer(
            Modifier.fillMaxSize().drawWithCache {
                // Built once per draw cache, so the theme radius is measured again only when the
                // cache is rebuilt.
                val renderer = MarkerRenderer(theme, measurer, themeRadius(theme, this, layoutDirection))
                onDrawBehind {
                    // Read the ticker so each new frame invalidates this draw through the snapshot system.
                    if (tick < 0) return@onDrawBehind
                    renderer.drawAll(this, frames, now)
                }
            },
        )
    }

    private const val REFERENCE_SIDE = 200f
    private const val FALLBACK_CORNER = 0.2f

    /** The top-left corner radius of the theme's button shape at a square reference size. */
    private fun themeRadius(theme: OneConfigUITheme, density: Density, direction: LayoutDirection): Float {
        val reference = Size(REFERENCE_SIDE, REFERENCE_SIDE)
        // If the theme's shape throws while building its outline, the fallback corner is used.
        val outline = runCatching { theme.buttonShape.createOutline(reference, direction, density) }.getOrNull()
        // A shape that is neither rounded nor rectangular gets 200 * 0.2 = 40.
        return when (outline) {
            is Outline.Rounded -> outline.roundRect.topLeftCornerRadius.x
            is Outline.Rectangle -> 0f
            else -> REFERENCE_SIDE * FALLBACK_CORNER
        }
    }
}
