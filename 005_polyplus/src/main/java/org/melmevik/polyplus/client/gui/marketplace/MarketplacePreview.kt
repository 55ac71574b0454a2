/*
 * Shows the marketplace try-on player: the wanted outfit, including fitted variants, is resolved
 * for the local skin, its assets are loaded, and it is rendered with the running emote.
 * rememberLook turns the wanted slots into a Look, which holds a preview source, a side reach and
 * the worn ids. TryOnPreview uses that reach to scale the model and shift it sideways inside the
 * card, and fades the edges. The card and the buttons share one PreviewRotation. A facing change
 * eases its yaw, but once the user has turned the model that easing stops until the reset button
 * clears the flag.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.BACK_VIEW_TYPES
import org.melmevik.polyplus.client.gui.wardrobe.EnsureEmoteLoaded
import org.melmevik.polyplus.client.gui.wardrobe.OwnershipBadge
import org.melmevik.polyplus.client.gui.wardrobe.ResetRotationButton
import org.melmevik.polyplus.client.gui.wardrobe.TryInfo
import org.melmevik.polyplus.client.gui.wardrobe.TryOnBar
import org.melmevik.polyplus.client.gui.wardrobe.isPreviewAssetLoaded
import org.melmevik.polyplus.client.gui.wardrobe.outfitPreviewSource
import org.melmevik.polyplus.client.gui.wardrobe.rememberLocalSkinSlim
import org.melmevik.polyplus.client.gui.wardrobe.rememberPreviewBonuses
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import kotlin.math.abs

/**
 * Length of the eased turn between facings, in milliseconds.
 */
private const val TURN_MILLIS = 300
private const val FULL_TURN = 360f
private const val HALF_TURN = 180f
/** Vertical anchor when no hat is worn: centre the body in the preview box. */
private const val BODY_ANCHOR = 0.5f
/** Vertical anchor while a hat is worn. */
private const val HAT_ANCHOR = 0.56f
/**
 * Model scale range; the preview scales within it by how much width the
 * outfit needs.
 */
private const val MIN_MODEL_SCALE = 0.37f
/**
 * Clamping keeps the model between these scales whatever the frame's span, so very wide or very
 * narrow outfits don't shrink or grow the body past them.
 */
private const val MAX_MODEL_SCALE = 0.44f
/** Usable fraction of the box width. */
private const val WIDTH_ROOM = 0.96f
/**
 * Fraction of the body block that has to stay inside the box when the preview
 * is shifted towards optical centre.
 */
private const val BODY_KEEP = 0.62f
/** Fraction of the box's width faded out on each side. */
private const val EDGE_FADE = 0.07f

/**
 * The stops go from transparent to opaque over the first and last EDGE_FADE of the width, and the
 * middle stays fully opaque.
 */
private val EDGE_FADE_BRUSH: Brush = Brush.horizontalGradient(
    0f to Color.Transparent,
    EDGE_FADE to Color.White,
    1f - EDGE_FADE to Color.White,
    1f to Color.Transparent,
)

/**
 * Resolves the wanted variants for the local skin, waits for their assets to
 * load, then builds the override record and its **typical** side reach at
 * [yawDeg].
 */
@Composable
private fun rememberLook(wanted: Map<BodySlot, Int>, yawDeg: Float): Look {
    // Starts empty, so nothing is worn until the first LaunchedEffect run resolves the variants.
    var worn by remember { mutableStateOf<Map<BodySlot, Int>>(emptyMap()) }
    val skinSlim = rememberLocalSkinSlim()
    // Reading the catalogue version makes it a key, so a new catalogue resolves the variants
    // again.
    val catalogue = CosmeticCatalog.version
    LaunchedEffect(wanted, skinSlim, catalogue) {
        val resolved = wanted.mapValues {
            CosmeticCatalog.resolveVariantForSkin(it.value, skinSlim)
        }
        // Set before any loading so the preview switches at once; cosmetics that are still loading
        // are left out by the mapNotNull below.
        worn = resolved
        resolved.forEach { (slot, id) ->
            val isCape = slot == BodySlot.Cape
            val isPet = slot == BodySlot.Pet
            // Assets already loaded are skipped, so only missing ones start a load.
            if (isPreviewAssetLoaded(id, isCape, isPet)) return@forEach
            CosmeticAssetCache.ensureCosmeticLoaded(id)
        }
    }
    // installs and textureVersion act as keys, so the Look is rebuilt when an asset finishes
    // installing or the cape texture changes.
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    return remember(worn, installs, textureVersion, yawDeg) {
        // Ids with no attached cosmetic yet are dropped, so they add nothing to the reach until
        // loaded.
        val cosmetics = worn.values.mapNotNull { CosmeticAssetCache.getAttachedCosmetic(it) }
        val reach = typicalReach(cosmetics, yawDeg)
        Look(
            source = outfitPreviewSource(worn, MojangCapeService.localCapeTexture()),
            reach = reach,
            ids = worn.values,
        )
    }
}

/**
 * The try-on player box: the outfit worn with the running emote, turned to
 * the marketplace's facing.
 *
 * When the outfit reaches further to one side, the model is shifted towards
 * optical centre, as far as keeping the body inside the box allows. The
 * render is widened by twice that shift and its edges fade out.
 */
@Composable
fun TryOnPreview(
    state: MarketplaceState,
    tryInfo: TryInfo,
    tryOn: PreviewTryOn,
    modifier: Modifier,
) {
    // Facings that show the back turn the model half around.
    val targetYaw = if (state.facing in BACK_VIEW_TYPES) 22.9f else 202.9f
    // Remembered without a key: later facings don't recreate the camera but ease its yaw in the
    // effect below.
    val camera = remember { PreviewRotation(targetYaw) }
    // Map plus lets a fitting replace the look's entry for the same slot.
    val look = state.look + state.fitting.mapValues { it.value.variantId }
    val outfit = rememberLook(look, targetYaw)
    val running = state.previewEmote
    EnsureEmoteLoaded(running?.id)
    // Only an Override source can carry the emote; any other source is used unchanged.
    val source = remember(outfit.source, running) {
        (outfit.source as? PlayerPreviewSource.Override)?.copy(emote = running) ?: outfit.source
    }
    // Report the outfit's bonuses so the try-on bar can offer their toggles.
    val bonuses = rememberPreviewBonuses(outfit.ids)
    // Runs again whenever the bonuses or the try-on object change, so the bar always sees the
    // current outfit's bonuses.
    LaunchedEffect(tryOn, bonuses) { tryOn.bonuses = bonuses }
    // A new facing eases the camera along the shortest turn to its yaw,
    // unless the user has rotated the model.
    LaunchedEffect(targetYaw) {
        if (camera.userRotated) return@LaunchedEffect
        val from = camera.yaw
        // Wraps the difference into [-180, 180) for the shortest turn, e.g. from 0 to 202.9: 202.9
        // + 540 = 742.9, mod 360 = 22.9, minus 180 = -157.1.
        val extra = (((targetYaw - from) % FULL_TURN) + FULL_TURN + HALF_TURN) % FULL_TURN - HALF_TURN
        val spec = Motion.spec(tween<Float>(TURN_MILLIS))
        // Checking userRotated on each frame stops the turn as soon as the user drags
        // mid-animation.
        animate(0f, 1f, animationSpec = spec) { fraction, _ ->
            if (!camera.userRotated) camera.yaw = from + extra * fraction
        }
    }

    BoxWithConstraints(modifier.themedSurface(SurfaceKind.Card, PolyTheme.shape(16.dp), interactive = false)) {
        // Once the user turns the model, frame it around its centre.
        val frame = if (camera.userRotated) outfit.reach.centered() else outfit.reach
        // Dp divided by Dp gives a plain ratio, e.g. width 300, height 400, span 2: 288 / 800 =
        // 0.36, clamped up to 0.37.
        val baseScale = ((maxWidth * WIDTH_ROOM) / (maxHeight * frame.span))
            .coerceIn(MIN_MODEL_SCALE, MAX_MODEL_SCALE)
        // Body height in dp, e.g. 400 × 0.4 = 160.
        val body = maxHeight.value * baseScale
        // Shift towards optical centre, but never so far that the body leaves the box.
        val fit = ((maxWidth.value / 2f) - body * BODY_KEEP).coerceAtLeast(0f)
        // Half the left/right difference in body units, e.g. (0.5 − 0.2) / 2 × 160 = 24 dp to the
        // right, kept within ±fit.
        val optical = ((frame.left - frame.right) / 2f * body)
            .coerceIn(-fit, fit)
        // Widen the render by the shift so the moved model isn't clipped.
        val bounds = DpSize(maxWidth + (abs(optical) * 2f).dp, maxHeight)

        // Fade the render's edges; the offscreen layer keeps the DstIn mask
        // blending against this preview only.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Content is drawn first so the DstIn rect then scales its alpha by the
                    // gradient, fading only what was drawn.
                    drawContent()
                    drawRect(EDGE_FADE_BRUSH, blendMode = BlendMode.DstIn)
                },
        ) {
            // Centred and then offset; requiredSize lets the widened render overflow the card so
            // the shifted model keeps both sides.
            PlayerPreview(
                Modifier
                    .align(Alignment.Center)
                    .offset(x = optical.dp)
                    .requiredSize(bounds),
                source,
                isInventory = false,
                size = baseScale,
                verticalAnchor = if (look.containsKey(BodySlot.Hat)) HAT_ANCHOR else BODY_ANCHOR,
                initialYaw = 202.9f,
                allowInput = true,
                rotation = camera,
                autoRotate = false,
                tryOn = tryOn,
            )
        }
        // The badge appears only while an item is selected, and ownership is checked against that
        // item's current variant id.
        state.selectedItem?.let { viewing ->
            OwnershipBadge(
                owned = state.ownedIds.contains(state.variant(viewing).id),
                createdAt = viewing.createdAt,
                modifier = Modifier.padding(12.dp),
            )
        }
        // Clearing userRotated first lets later facing changes animate again; yaw jumps straight
        // to the target and pitch returns to level.
        ResetRotationButton(camera) {
            camera.userRotated = false
            camera.yaw = targetYaw
            camera.pitch = 0f
        }
        // Drawn last so it sits above the preview, centred on the card's bottom edge.
        TryOnBar(
            tryInfo,
            tryOn,
            Modifier.align(Alignment.BottomCenter).padding(12.dp),
        )
    }
}
