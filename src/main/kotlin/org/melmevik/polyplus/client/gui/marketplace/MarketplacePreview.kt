/*
 * Shows a rotating try-on preview of the local player model on a themed card. The `look` slots and
 * `fitting` slots are merged into one slot-to-variant map. `rememberLook` resolves that map
 * against the local skin, loads any missing assets and derives a preview source plus reach
 * figures. The reach figures set the model scale and horizontal offset. A shared `PreviewRotation`
 * turns the model toward a front or back yaw unless the user has rotated it; the reset button
 * clears that flag and snaps back.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES
import org.melmevik.polyplus.client.gui.wardrobe.OwnershipBadge
import org.melmevik.polyplus.client.gui.wardrobe.ResetRotationButton
import org.melmevik.polyplus.client.gui.wardrobe.isPreviewAssetLoaded
import org.melmevik.polyplus.client.gui.wardrobe.outfitPreviewSource
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlin.math.abs

/**
 * Duration in milliseconds of the automatic turn toward the target yaw.
 */
private const val TURN_MILLIS = 300
private const val FULL_TURN = 360f
private const val HALF_TURN = 180f

/**
 * Head anchors passed to `PlayerPreview`; `HAT_ANCHOR` is used only when a hat slot is present,
 * the scale limits clamp the fitted scale, and `EDGE_FADE` is the fraction of width faded on each
 * side.
 */
private const val BODY_ANCHOR = 0.50f
private const val HAT_ANCHOR = 0.56f
private const val MIN_MODEL_SCALE = 0.37f
private const val MAX_MODEL_SCALE = 0.44f
private const val WIDTH_ROOM = 0.96f
private const val BODY_KEEP = 0.62f
private const val EDGE_FADE = 0.07f

// Fades the left and right edges of the preview to transparent.
private val EDGE_FADE_BRUSH: Brush = Brush.horizontalGradient(
    0f to Color.Transparent,
    EDGE_FADE to Color.White,
    1f - EDGE_FADE to Color.White,
    1f to Color.Transparent,
)

/**
 * The first composition returns a look built from an empty map, because `worn` is only filled once
 * the effect has run. The `remember` block recomputes the look when `worn` changes, when the asset
 * cache's `installs` changes, when the cape texture version changes, or when the yaw changes. This
 * lets newly loaded assets appear without a new `wanted` map.
 */
@Composable
private fun rememberLook(
    wanted: Map<BodySlot, Int>,
    yawDeg: Float,
): Look {
    val worn = remember { mutableStateOf<Map<BodySlot, Int>>(emptyMap()) }
    // The effect restarts on every new `wanted` map. The skin model is read on the main thread
    // before variants are resolved for it. `worn` is published before loading, so the preview
    // updates straight away. Any asset not yet loaded is then requested; capes are checked as
    // animated and pets as flying.
    LaunchedEffect(wanted) {
        val slim = ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }
        val resolved = wanted.mapValues { (_, v) -> CosmeticCatalog.resolveVariantForSkin(v, slim) }
        worn.value = resolved
        for ((slot, id) in resolved) {
            val animated = slot == BodySlot.Cape
            val flying = slot == BodySlot.Pet
            if (!isPreviewAssetLoaded(id, animated, flying)) {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
            }
        }
    }
    val installs = CosmeticAssetCache.installs
    val cape = MojangCapeService.textureVersion
    val map = worn.value
    return remember(map, installs, cape, yawDeg) {
        val attached = map.values.mapNotNull { CosmeticAssetCache.getAttachedCosmetic(it) }
        Look(outfitPreviewSource(map, MojangCapeService.localCapeTexture()), typicalReach(attached, yawDeg))
    }
}

@Composable
fun TryOnPreview(state: MarketplaceState, modifier: Modifier) {
    // Back-view facing types target yaw 22.9 and all others 202.9, exactly half a turn apart.
    val facingToward = state.facing in BACK_VIEW_TYPES
    val targetYaw = if (facingToward) 22.9f else 202.9f
    // Created once with no key, so later target changes reach the model only through the animation
    // below.
    val rotation = remember { PreviewRotation(targetYaw) }
    // On the right of `+`, fitting entries replace `look` entries for the same slot.
    val wanted = state.look + state.fitting.mapValues { (_, v) -> v.variantId }
    val look = rememberLook(wanted, targetYaw)
    LaunchedEffect(targetYaw) {
        if (rotation.userRotated) return@LaunchedEffect
        val from = rotation.yaw
        // Shortest signed turn from the current yaw to the target.
        val delta = ((targetYaw - from) % FULL_TURN + FULL_TURN + HALF_TURN) % FULL_TURN - HALF_TURN
        // Each frame rechecks `userRotated`, so a drag during the turn stops the animation from
        // writing yaw.
        animate(0f, 1f, animationSpec = Motion.spec(tween(TURN_MILLIS))) { t, _ ->
            if (!rotation.userRotated) rotation.yaw = from + delta * t
        }
    }
    val shp = OneConfigTheme.shape(16.dp)
    val frameMods = modifier.themedSurface(SurfaceKind.Card, shp)
    BoxWithConstraints(modifier = frameMods) {
        val source = look.source
        val reach = look.reach
        val width = maxWidth.value
        val height = maxHeight.value
        // Example: with width 300 and height 400, a span of 1 gives 288/400 = 0.72, clamped to
        // 0.44. A span of 2 gives 0.36, raised to 0.37.
        val scale = (width * WIDTH_ROOM / (height * reach.span)).coerceIn(MIN_MODEL_SCALE, MAX_MODEL_SCALE)
        val visibleHalf = height * scale * BODY_KEEP
        // With width 300, height 400 and scale 0.44, the visible half is 109.12 and the room is
        // 150 − 109.12 = 40.88. The shift is then limited to ±40.88.
        val room = (width / 2f - visibleHalf).coerceAtLeast(0f)
        val shift = ((reach.left - reach.right) / 2f * (height * scale)).coerceIn(-room, room)
        // The frame is widened by twice the shift so that, once offset, it still spans the whole
        // box on both sides.
        val frame = DpSize(maxWidth + (2f * abs(shift)).dp, maxHeight)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // `DstIn` keeps content in proportion to the brush alpha, fading the edges to
                    // transparent.
                    drawRect(brush = EDGE_FADE_BRUSH, blendMode = BlendMode.DstIn)
                },
        ) {
            PlayerPreview(
                source = source,
                flappy = false,
                allowRotation = false,
                scale = scale,
                startYaw = 202.9f,
                headAnchor = if (wanted.containsKey(BodySlot.Hat)) HAT_ANCHOR else BODY_ANCHOR,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = shift.dp)
                    .requiredSize(frame),
                interactive = true,
                rotation = rotation,
            )
        }
        val selected = state.selectedItem
        if (selected != null) {
            // Ownership is checked for the selected item's current variant id, not the item
            // itself.
            val owned = state.variant(selected).id in state.ownedIds
            OwnershipBadge(
                owned = owned,
                createdAt = selected.createdAt,
                modifier = Modifier
                    .padding(12.dp),
            )
        }
        // Clearing `userRotated` lets the auto-turn effect run again on the next target change.
        // Yaw is snapped to the current target and pitch to zero.
        val reset = remember(rotation, targetYaw) {
            {
                rotation.userRotated = false
                rotation.yaw = targetYaw
                rotation.pitch = 0f
            }
        }
        ResetRotationButton(rotation = rotation, onReset = reset)
    }
}
