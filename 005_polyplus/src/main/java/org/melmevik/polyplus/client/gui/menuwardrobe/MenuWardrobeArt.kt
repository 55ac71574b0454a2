/*
 * Chooses and draws the small picture shown for each cosmetic in the menu wardrobe. CosmeticArt
 * branches on item type: emotes use their own thumbnail, auras draw a loaded sprite as scattered
 * motes, and everything else shows a portrait fetched off the main thread for the bare skin and
 * then scaled to fit. Portrait and sprite lookups are seeded from cache so a cached image appears
 * on the first frame, and an empty Box stands in until loading finishes.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.EmoteThumbnail
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val SKIN_SIZE = 64
private const val PORTRAIT_SIZE = 384

/** Share of the box that a fitted portrait fills. */
private const val FILL = 0.9f

internal data class Framing(val yaw: Float, val focus: Float, val distance: Float)

/**
 * Hat and Glasses share one framing, and unlisted types take the else branch. The two yaws, 202.9
 * and 22.9, differ by 180, so Wings, Backpack and Cape use the opposite yaw from the others.
 */
internal fun framing(type: CosmeticType): Framing = when (type) {
    CosmeticType.Hat,
    CosmeticType.Glasses -> Framing(202.9f, 0.90f, 1.35f)
    CosmeticType.Boots -> Framing(202.9f, 0.80f, 0.30f)
    CosmeticType.Shoulder -> Framing(202.9f, 0.55f, 0.62f)
    CosmeticType.Wings -> Framing(22.9f, 0.42f, 0.62f)
    CosmeticType.Backpack -> Framing(22.9f, 0.55f, 0.55f)
    CosmeticType.Cape -> Framing(22.9f, 0.60f, 0.50f)
    CosmeticType.Glove -> Framing(202.9f, 0.70f, 0.42f)
    else -> Framing(202.9f, 0.42f, 0.52f)
}

/** The one fixed skin that item portraits are rendered on. */
fun bareSkin(): PreviewSkin = BareSkin.skin

/**
 * x, y and size are fractions of the square unit computed in AuraArt, and alpha scales each draw.
 */
private data class Scatter(val x: Float, val y: Float, val size: Float, val alpha: Float)

/**
 * Motes are drawn in list order, so later entries paint over earlier ones.
 */
private val AURA_SCATTER = listOf(
    Scatter(0.50f, 0.52f, 0.44f, 1.00f),
    Scatter(0.22f, 0.30f, 0.24f, 0.75f),
    Scatter(0.80f, 0.26f, 0.20f, 0.65f),
    Scatter(0.20f, 0.76f, 0.16f, 0.55f),
    Scatter(0.78f, 0.74f, 0.26f, 0.80f),
)

@Composable
fun CosmeticArt(item: CosmeticUiItem, variantId: Int?, modifier: Modifier, animate: Boolean = false) {
    /**
     * Uses the art id for the chosen variant, falling back to the first variant's id; with
     * neither, ItemArt draws the item instead.
     */
    val id = item.artId(variantId) ?: item.variants.firstOrNull()?.id
    if (id == null) {
        ItemArt(item, variantId, modifier)
        return
    }

 // Emotes have a thumbnail of their own.
 if (item.type == CosmeticType.Emote) {
 EmoteThumbnail(id, animate, modifier)
 return
 }

 /**
  * tick is part of both cache keys, so a new tick gives a new key and triggers a reload.
  */
 val (source, tick) = rememberCosmeticPreviewSource(id, item.type)
 if (item.type == CosmeticType.Aura) {
 AuraArt(id, tick, modifier)
 return
 }

 // Portraits are rendered on the shared bare skin.
 val bare = remember(source) { (source as? PlayerPreviewSource.Override)?.copy(skin = bareSkin()) }

 val key = "portrait-$id-$tick"
 /**
  * Remembering by key and bare recreates the state when either changes. Because the state is the
  * effect's key below, the load restarts for the new key.
  */
 val portrait = remember(key, bare) { mutableStateOf(Portraits.cached(key)) }
 LaunchedEffect(portrait) {
 if (portrait.value == null && bare != null) {
 portrait.value = withContext(Dispatchers.Default) { Portraits.portrait(key, bare, item) }
 }
 }
 val shown = portrait.value
 if (shown == null) {
 // Empty while the portrait loads.
 Box(modifier)
 return
 }

 Canvas(modifier) { drawFitted(this, shown) }
}

/**
 * For a 200×100 box and a 64×64 region, scale = min(3.125, 1.5625) × 0.9 = 1.40625, giving 90×90
 * drawn at (55, 5). Only the offset/size region of the image is drawn.
 */
private fun drawFitted(drawScope: DrawScope, portrait: Portrait) {
    val scale = minOf(
        drawScope.size.width / portrait.size.width,
        drawScope.size.height / portrait.size.height,
    ) * FILL
    val width = (portrait.size.width * scale).roundToInt()
    val height = (portrait.size.height * scale).roundToInt()
    val x = ((drawScope.size.width - width) / 2f).roundToInt()
    val y = ((drawScope.size.height - height) / 2f).roundToInt()
    drawScope.drawImage(
        portrait.image,
        portrait.offset,
        portrait.size,
        IntOffset(x, y),
        IntSize(width, height),
    )
}

/** An aura is drawn as its sprite scattered in a few motes: one at the centre, the rest around it. */
@Composable
private fun AuraArt(id: Int, tick: Int, modifier: Modifier) {

    // The sprite is seeded from cachedSprite, so an already-loaded sprite skips the IO load.
    val sprite = remember(id, tick) { mutableStateOf(Portraits.cachedSprite(id)) }
    LaunchedEffect(sprite) {
        if (sprite.value == null) sprite.value = withContext(Dispatchers.IO) { Portraits.sprite(id) }
    }
    val shown = sprite.value
    if (shown == null) {
        Box(modifier)
        return
    }

    Canvas(modifier) {
        // Scatter within the shorter side so the cluster always sits inside the box.
        val unit = minOf(size.width, size.height)
        // For a 100×60 box, unit is 60 and origin is (20, 0). The centre mote's side is
        // round(26.4) = 26, and its top-left is round(20 + 30 − 13) = 37, round(31.2 − 13) = 18.
        val origin = Offset((size.width - unit) / 2f, (size.height - unit) / 2f)
        for (mote in AURA_SCATTER) {
            val side = (unit * mote.size).roundToInt()
            drawImage(
                shown.image,
                shown.offset,
                shown.size,
                IntOffset(
                    (origin.x + unit * mote.x - side / 2f).roundToInt(),
                    (origin.y + unit * mote.y - side / 2f).roundToInt(),
                ),
                IntSize(side, side),
                alpha = mote.alpha,
                filterQuality = FilterQuality.None,
            )
        }
    }
}

private const val CAPTURE_ATTEMPTS = 60
private const val CAPTURE_SETTLE_ATTEMPTS = 4
private const val CAPTURE_INTERVAL_MS = 20L

/** Alpha below this counts as "no cosmetic here". */
private const val ALPHA_FLOOR = 0.04f

private const val CACHE_LIMIT = 48

/** An image plus the region of it to draw: [offset] and [size] mark that box within [image]. */
internal data class Portrait(val image: ImageBitmap, val size: IntSize, val offset: IntOffset)
