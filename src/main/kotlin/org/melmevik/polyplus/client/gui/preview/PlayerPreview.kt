package org.melmevik.polyplus.client.gui.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * A turning figure of the player for [source]. The game's player renderer isn't part of this
 * program, so the figure is a plain placeholder: one solid shape per body part, drawn with the
 * skin's arm width, turned by the yaw. The parameters are the forms the menus pass: [scale] (times
 * [modelScale] and [manualZoom]; 0.35 fills the height), a yaw by any of its names ([yaw], [rotation], [rotationDegrees],
 * [manualYaw]), [verticalAnchor] (0 top, 1 bottom), [interactive] (drag to turn), [animate]
 * (a slow spin), [opacity] or [fade]/[fadeFrom]/[plateAlpha], [frostedPlate]/[showGlow] (a plate
 * behind the figure), [fitToBounds] (fill the height), [capeOnly] (the cape alone, as a slot shows a
 * Mojang cape). [cacheKey] and [continuous] only matter to a renderer that caches frames, and
 * [showHeldItem] to one that draws items: the figure holds none.
 */
@Composable
fun PlayerPreview(
    modifier: Modifier,
    source: PlayerPreviewSource,
    interactive: Boolean = true,
    animate: Boolean = true,
    scale: Float = 1f,
    verticalAnchor: Float = 1f,
    yaw: Float? = null,
    cacheKey: String? = null,
    continuous: Boolean = false,
    modelScale: Float = 1f,
    manualZoom: Float = 1f,
    rotation: Float? = null,
    rotationDegrees: Float? = null,
    manualYaw: Float? = null,
    opacity: Float = 1f,
    fade: Boolean = false,
    fadeFrom: Float = 1f,
    frostedPlate: Boolean = false,
    plateAlpha: Float = 1f,
    showGlow: Boolean = false,
    fitToBounds: Boolean = false,
    showHeldItem: Boolean = true,
    capeOnly: Boolean = false,
) {
    val slim = remember(source) { previewSlim(source) }
    // A yaw given by the caller is followed as it changes; without one the figure keeps its own turn.
    var turn by remember(yaw, rotation, rotationDegrees, manualYaw) { mutableFloatStateOf(yaw ?: rotation ?: rotationDegrees ?: manualYaw ?: DEFAULT_YAW) }
    if (animate) {
        LaunchedEffect(yaw, rotation, rotationDegrees, manualYaw) {
            var last = withFrameNanos { it }
            while (true) {
                withFrameNanos { now -> turn += (now - last) / 1e9f * SPIN_DEGREES_PER_SECOND; last = now }
            }
        }
    }
    val plate = if (frostedPlate || showGlow) Modifier.background(PLATE.copy(alpha = PLATE.alpha * plateAlpha), RoundedCornerShape(12.dp)) else Modifier
    val drag = if (interactive) Modifier.pointerInput(yaw, rotation, rotationDegrees, manualYaw) { detectDragGestures { _, delta -> turn += delta.x * DRAG_DEGREES_PER_PIXEL } } else Modifier
    Box(modifier.then(plate).then(drag).alpha(opacity * (if (fade) fadeFrom else 1f))) {
        Canvas(Modifier.matchParentSize()) {
            val height = size.height * (if (fitToBounds) 1f else (scale * modelScale * manualZoom / FILL_SCALE).coerceIn(MIN_FILL, 1f))
            val unit = height / FIGURE_HEIGHT
            val top = (size.height - height) * verticalAnchor
            val left = (size.width - FIGURE_WIDTH * unit) / 2f
            for (part in figure(slim, turn, capeOnly)) {
                drawRect(
                    if (capeOnly) CAPE else if (part.head) HEAD else BODY,
                    Offset(left + part.x * unit, top + part.y * unit),
                    Size(part.w * unit, part.h * unit),
                )
            }
        }
    }
}

/**
 * A figure turned by a [PreviewRotation] the caller drives (the wardrobe's drag area), placed at
 * [anchorY] (or [headAnchor]) of its box. [anchorX], [allowYaw]/[allowPitch], [allowRotation],
 * [startYaw], [flappy], [resolution] and [lights] only matter to the game's player renderer, which
 * isn't part of this program.
 */
@Composable
fun PlayerPreview(
    modifier: Modifier,
    source: PlayerPreviewSource,
    rotation: PreviewRotation,
    interactive: Boolean = false,
    anchorX: Float = 0.5f,
    anchorY: Float = 1f,
    scale: Float = 1f,
    allowYaw: Boolean = true,
    allowPitch: Boolean = false,
    resolution: Int = 0,
    modelScale: Float = 1f,
    lights: PreviewLights? = null,
    flappy: Boolean = true,
    allowRotation: Boolean = true,
    startYaw: Float = DEFAULT_YAW,
    headAnchor: Float = anchorY,
) = PlayerPreview(
    modifier, source, interactive = interactive, animate = false, scale = scale, verticalAnchor = headAnchor,
    yaw = if (allowYaw) rotation.yaw else DEFAULT_YAW, modelScale = modelScale,
)

/**
 * The form the wardrobe's preview panel passes: [anchor] is the vertical anchor, [autoRotate] the slow
 * spin; with a [rotation] the figure follows it (the user's drag), else it stands at [yaw].
 */
@Composable
fun PlayerPreview(
    modifier: Modifier,
    source: PlayerPreviewSource,
    interactive: Boolean,
    modelScale: Float,
    anchor: Float,
    yaw: Float,
    autoRotate: Boolean,
    rotation: PreviewRotation?,
) = if (rotation != null) {
    PlayerPreview(modifier, source, rotation, interactive, modelScale = modelScale, headAnchor = anchor)
} else {
    PlayerPreview(modifier, source, interactive, animate = autoRotate, verticalAnchor = anchor, yaw = yaw, modelScale = modelScale)
}

/** Whether the figure for [source] has slim arms: the override skin's model, else the local skin's. */
internal fun previewSlim(source: PlayerPreviewSource): Boolean =
    (source as? PlayerPreviewSource.Override)?.skin?.slim
        ?: runCatching { ClientPlatform.localSkinSlim() }.getOrDefault(false)

/** One solid part of the placeholder figure, in skin pixels (16 wide, 32 high). */
internal class FigurePart(val x: Float, val y: Float, val w: Float, val h: Float, val head: Boolean = false)

/**
 * The figure's parts turned by [yawDegrees]: widths shrink with the cosine, so a side view is narrow.
 * With [capeOnly], the one part is the cape (10 by 16, hung from the shoulders).
 */
internal fun figure(slim: Boolean, yawDegrees: Float, capeOnly: Boolean = false): List<FigurePart> {
    val squeeze = kotlin.math.abs(kotlin.math.cos(Math.toRadians(yawDegrees.toDouble()))).toFloat().coerceAtLeast(MIN_SQUEEZE)
    val arm = if (slim) 3f else 4f
    val center = FIGURE_WIDTH / 2f
    fun part(x: Float, y: Float, w: Float, h: Float, head: Boolean = false) =
        FigurePart(center + (x - center) * squeeze, y, w * squeeze, h, head)
    if (capeOnly) return listOf(part(3f, 8f, 10f, 16f))
    return listOf(
        part(4f, 0f, 8f, 8f, head = true),
        part(4f, 8f, 8f, 12f),
        part(4f - arm, 8f, arm, 12f),
        part(12f, 8f, arm, 12f),
        part(4f, 20f, 4f, 12f),
        part(8f, 20f, 4f, 12f),
    )
}

internal const val FIGURE_WIDTH = 16f
internal const val FIGURE_HEIGHT = 32f
internal const val DEFAULT_YAW = 202.9f
/** The model scale at which the figure fills its box's height (the menus' usual 0.35). */
internal const val FILL_SCALE = 0.35f
internal const val MIN_FILL = 0.1f
private const val MIN_SQUEEZE = 0.35f
private const val SPIN_DEGREES_PER_SECOND = 20f
private const val DRAG_DEGREES_PER_PIXEL = 0.6f
internal val BODY = Color(0xFF5B7A99)
internal val HEAD = Color(0xFFC9A27E)
internal val CAPE = Color(0xFF8E3B46)
private val PLATE = Color(0x33FFFFFF)
