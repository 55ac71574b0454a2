/*
 * Builds the wardrobe's preview card. The card shows a PlayerPreview of either the live local
 * player or a chosen outfit, with a header, variant chips and an aura colour pill drawn over it.
 * PreviewPanel measures its own height and its header's height so it can push the model below the
 * header, and it uses a tighter scale whenever a hat is shown. rememberSelectionPreview turns the
 * owned item and the chosen variant into a SelectionPreview: it lays the variant's pieces, and any
 * Mojang cape, over the locally equipped map and loads missing assets in an effect. It returns
 * null when no owned piece is previewed and no Mojang cape is chosen, and PreviewPanel then falls
 * back to the live local player.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.polyplus.client.cosmetics.CosmeticSwatches
import org.melmevik.polyplus.client.cosmetics.SwatchArt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import androidx.compose.runtime.LaunchedEffect
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Fixed height of the model area; it is also converted to pixels for the header shift in
 * PreviewPanel.
 */
private val PREVIEW_HEIGHT = 330.dp

// How large the full body is drawn relative to the preview's height.
private const val BODY_MODEL_SCALE = 0.50f

/**
 * Anchor passed together with BODY_MODEL_SCALE when no head cosmetic is shown.
 */
private const val BODY_ANCHOR = 0.5f

// Scale and anchor used when a head cosmetic is shown, so the hat stays in frame.
private const val HAT_MODEL_SCALE = 0.4f

private const val HAT_ANCHOR = 0.59f

/** The player preview with the selected item, an optional header, variant chips and aura colour pill. */
@Composable
fun PreviewPanel(
    selected: CosmeticUiItem?,
    status: String?,
    modifier: Modifier,
    heading: Pair<String, String>? = null,
    selectedVariantId: Int? = null,
    onSelectVariant: (Int) -> Unit = {},
    rotation: PreviewRotation? = null,
    onResetRotation: () -> Unit = {},
    selectionPreview: SelectionPreview? = null,
    showAuraColor: Boolean = false,
    auraColor: Int? = null,
    onPreviewAuraColor: (Int) -> Unit = {},
    onSelectAuraColor: (Int?) -> Unit = {},
) {
    // Pixel heights reported by onSizeChanged; both start at 0, so the first frame draws with no
    // shift and the preview settles once the measured sizes arrive and trigger recomposition.
    var panelHeight by remember { mutableIntStateOf(0) }
    var headerHeight by remember { mutableIntStateOf(0) }
    // An explicit heading wins; otherwise the selected item's name and collection are used; with
    // neither, no title or subtitle is drawn.
    val (title, subtitle) = heading ?: (selected?.let { it.name to it.collection } ?: (null to null))
    val hasHeader = title != null || status != null
    val density = LocalDensity.current
    val previewHeightPx = with(density) { PREVIEW_HEIGHT.roundToPx() }
    // Moves the preview down only by how far the header reaches into the space above the centred
    // preview. Example: a 400px panel and a 330px preview leave 35px above; an 80px header gives a
    // 45px shift, while a 20px header gives -15, which is coerced to 0.
    val previewShift = if (!hasHeader) {
        0
    } else {
        (headerHeight - ((panelHeight - previewHeightPx) / 2)).coerceAtLeast(0)
    }
    Box(
        modifier.themedSurface(SurfaceKind.Card, OneConfigTheme.shape(12.dp), interactive = false)
            .onSizeChanged { panelHeight = it.height },
    ) {
        // The selection preview's own hat flag takes precedence; without a selection preview, the
        // local equipped map decides whether the hat scale and anchor are used.
        val hasHeadCosmetic = (selectionPreview?.hasHeadCosmetic
            ?: CosmeticCatalog.localEquipped().equipped.containsKey(BodySlot.Hat))
        PlayerPreview(
            modifier = Modifier
                .align(Alignment.Center)
                // header card: push the preview down below the header
                .offset { IntOffset(0, previewShift) }
                .fillMaxWidth()
                .height(PREVIEW_HEIGHT),
            // Falls back to the live local player when no selection preview is given.
            source = selectionPreview?.source ?: PlayerPreviewSource.LocalLive,
            interactive = false,
            modelScale = if (hasHeadCosmetic) HAT_MODEL_SCALE else BODY_MODEL_SCALE,
            anchor = if (hasHeadCosmetic) HAT_ANCHOR else BODY_ANCHOR,
            yaw = 202.9f,
            autoRotate = true,
            rotation = rotation,
        )
        // Declared after the preview inside the Box, so it is drawn on top of it.
        ResetRotationButton(rotation, onResetRotation)
        // The header is measured including its 18dp padding, and that measured height feeds
        // previewShift.
        Column(
            Modifier
                .align(Alignment.TopStart)
                .onSizeChanged { headerHeight = it.height }
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (title != null) {
                Column {
                    Text(
                        title,
                        color = OneConfigTheme.current.textColor,
                        style = OneConfigTheme.current.typography.body
                            .copy(fontWeight = FontWeight.Medium),
                    )
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            color = OneConfigTheme.current.textColorSecondary,
                            style = OneConfigTheme.current.typography.small,
                        )
                    }
                }
            }
            if (status != null) {
                Text(
                    status,
                    color = OneConfigTheme.current.textColorSecondary,
                    style = OneConfigTheme.current.typography.small,
                )
            }
        }
        // Items without the hasVariants flag show no chips, even if their variants list has
        // entries.
        val variants = if (selected?.hasVariants == true) selected.variants else emptyList()
        // The bottom block is only composed when it has chips or the aura pill to show.
        if (variants.isNotEmpty() || showAuraColor) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (variants.isNotEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().themedSurface(
                            kind = SurfaceKind.Field,
                            shape = OneConfigTheme.shape(12.dp),
                            interactive = false,
                        ).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Variants",
                            color = OneConfigTheme.current.textColorSecondary,
                            style = OneConfigTheme.current.typography.small,
                        )
                        // Passing null as the owned set means none of these chips are dimmed.
                        VariantChips(variants, selectedVariantId, onSelectVariant, ownedVariantIds = null)
                    }
                }
                if (showAuraColor) {
                    PreviewPill(
                        auraColor,
                        onPreviewAuraColor,
                        onSelectAuraColor,
                        Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }
        }
    }
}

/**
 * Corner radius of the aura pill's surface.
 */
private val PILL_RADIUS = 18.dp

// The wardrobe preview's aura pill: a boxed row that holds the aura swatches and, when opened, a color popup.
@Composable
private fun PreviewPill(
    auraColor: Int?,
    onPreviewAuraColor: (Int) -> Unit,
    onSelectAuraColor: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Whether the custom color popup is shown.
    var customOpen by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(PILL_RADIUS), interactive = false)
                // Inner spacing of the pill
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AuraSwatchRow(
                selected = auraColor,
                // The open state and its toggle go to the swatch row, which opens the popup.
                customOpen = customOpen,
                onOpenCustom = { customOpen = !customOpen },
                onSelect = onSelectAuraColor,
            )
        }

        // The popup is composed in the same Box as the pill; it closes itself through onClose, and
        // the swatch row's toggle can also flip it shut.
        if (customOpen) {
            AuraColorPopup(
                initial = auraColor,
                onPreview = onPreviewAuraColor,
                onCommit = onSelectAuraColor,
                onClose = { customOpen = false },
                dropGap = 8.dp,
            )
        }
    }
}

/**
 * Each chip is capped at this width, and the chip area stops growing at MAX_CHIP_HEIGHT and
 * scrolls instead.
 */
private val MAX_CHIP_WIDTH = 180.dp
private val MAX_CHIP_HEIGHT = 100.dp

/** Labelled chip picker for a cosmetic's variants. */
@Composable
public fun VariantPicker(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    onSelect: (Int) -> Unit,
    ownedVariantIds: Set<Int>? = emptySet(),
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Variant", color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        VariantChips(variants, selectedVariantId, onSelect, ownedVariantIds)
    }
}

/** Variant chips that wrap into rows and scroll once they grow past [MAX_CHIP_HEIGHT]. */
@Composable
public fun VariantChips(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    onSelect: (Int) -> Unit,
    ownedVariantIds: Set<Int>? = emptySet(),
) {
    // Remembered so the scroll position survives recomposition of the chip list.
    val scroll = rememberScrollState()
    ScrollContainer(scroll, Modifier.fillMaxWidth().heightIn(max = MAX_CHIP_HEIGHT)) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip is dimmed only when an owned set is given and lacks that variant's id; null
            // dims nothing, while the default empty set dims every chip.
            variants.forEach { v ->
                VariantChip(v, v.id == selectedVariantId, ownedVariantIds != null && v.id !in ownedVariantIds) { onSelect(v.id) }
            }
        }
    }
}

@Composable
private fun VariantChip(
    variant: CosmeticVariantUi,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Keyed on the swatch version so the chip picks up the art once it has been loaded.
    val swatchVersion = CosmeticSwatches.version
    // Re-fetched whenever the art id or the swatch version changes; without the version key, a
    // result fetched before the art loaded would stay cached.
    val art = remember(variant.artId, swatchVersion) { CosmeticSwatches.get(variant.artId) }
    val dimAlpha = if (dimmed) theme.disabledAlpha else 1f
    // Remembered per alpha value, so graphicsLayer gets the same lambda across recompositions and
    // only gets a new one when the dimming changes.
    val dimLayer: GraphicsLayerScope.() -> Unit = remember(dimAlpha) { { alpha = dimAlpha } }
    Chip(
        selected = selected,
        onClick = onClick,
        label = variant.name,
        size = ControlSize.Compact,
        modifier = Modifier
            .widthIn(max = MAX_CHIP_WIDTH)
            .graphicsLayer(dimLayer),
        leadingIcon = {
            if (art is SwatchArt.Picture) {
                Image(
                    bitmap = art.bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp).clip(theme.shapes.micro),
                )
            } else {
                // Without picture art, for example before the swatch has loaded, the tint
                // takes the first stripe colour, else the outline colour, so the chip shows a plain outlined square.
                val tint = (art as? SwatchArt.Stripes)?.colors?.firstOrNull() ?: theme.outline
                // Two layers: a square filled with the outline colour and bordered in the tint,
                // then a tinted square inset by 3dp; when the tint is the outline colour, both
                // layers match and the chip shows a plain square.
                Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.matchParentSize().clip(theme.shapes.micro).background(theme.outline)
                            .border(1.dp, tint, theme.shapes.micro),
                    )
                    Box(Modifier.padding(3.dp).matchParentSize().clip(theme.shapes.micro).background(tint))
                }
            }
        },
    )
}

// The chip content drawn for a cosmetic variant's swatch art, either a picture or a set of colour stripes.
@Composable
private fun variantChipContent(uiTheme: OneConfigUITheme, art: SwatchArt): Unit {
    // A fixed 13 by 20dp tile clipped to 4dp corners; the chip background shows wherever the art
    // leaves space, for example with an empty stripe list.
    Box(
        modifier = Modifier
            .size(13.dp, 20.dp)
            .clip(OneConfigTheme.shape(4.dp))
            .background(uiTheme.chipBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        when (art) {
            // The picture is stretched to fill the whole chip.
            is SwatchArt.Picture -> Image(
                bitmap = art.bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                // Crisp nearest-neighbour upscaling.
                filterQuality = FilterQuality.None,
            )

            is SwatchArt.Stripes -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Every stripe has weight 1, so n colours split the height equally; for example,
                // three colours on 20dp give about 6.67dp each.
                for (color in art.colors) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(color)
                    )
                }
            }
        }
    }
}

/**
 * Returns the preview to show for the chosen owned item and variant, or null when the live local
 * look should be used; bumping previewRequest clears the remembered dropped variant.
 */
@Composable
internal fun rememberSelectionPreview(
    owned: CosmeticUiItem?,
    variantId: Int?,
    mojang: MojangCape?,
    previewRequest: Int = 0,
): SelectionPreview? {
    // A null item gives a null slot and key and a false equippedNow, so previewsOwned ends up
    // false.
    val slot = owned?.type?.defaultSlot()
    val key = owned?.let { it.type to it.groupId }
    val equippedNow = owned?.equipped == true

    // Previous equipped value per item key; it is only updated in the effect below, so during the
    // composition in which the item becomes unequipped it still reads true.
    val wasEquipped = remember(key) { mutableStateOf(equippedNow) }
    // Resetting on previewRequest lets a caller forget the dropped variant so that variant can be
    // previewed again.
    val droppedVariant = remember(key, previewRequest) { mutableStateOf<Int?>(null) }

    // When this item flips from equipped to unequipped, remember the variant that was
    // dropped; forget it again once the item is equipped.
    LaunchedEffect(key, equippedNow) {
        // On the equipped-to-unequipped transition the current variant is recorded; it keeps
        // blocking the preview only while that same variant stays selected.
        if (wasEquipped.value && !equippedNow) {
            droppedVariant.value = variantId
        } else {
            // While the item stays unequipped, the recorded variant is kept; equipping the item
            // clears it.
            droppedVariant.value = if (!equippedNow) droppedVariant.value else null
        }
        wasEquipped.value = equippedNow
    }

    // If we just unequipped this selection locally, preview can't include it.
    val unequippedHere = (wasEquipped.value && !equippedNow) || (droppedVariant.value != null && droppedVariant.value == variantId)
    // Previewing needs an item with a slot and a chosen variant that was not just unequipped here;
    // if the item is equipped, the variant must also differ from the equipped one, which the live
    // look already shows.
    val previewsOwned = owned != null && slot != null && variantId != null && !unequippedHere &&
        (if (owned.equipped) owned.equippedVariantId != variantId else true)

    // Asset and cape texture versions, used as remember keys below.
    val installs = CosmeticAssetCache.installs
    val textureVersion = org.melmevik.polyplus.client.cosmetics.MojangCapeService.textureVersion
    val mojangState = org.melmevik.polyplus.client.cosmetics.MojangCapeService.state

    // A variant's pieces are used when known; otherwise the variant id itself is treated as a
    // single piece, and with no variant the list is empty.
    val pieceIds = owned?.variant(variantId)?.pieces ?: listOfNotNull(variantId)
    val previewPieceIds = pieceIds
    // Initial slot guess used before the effect resolves the real targets; associateBy keeps the
    // last piece when two pieces share a slot.
    val previewPieces = remember(previewPieceIds, slot) {
        mutableStateOf(
            if (slot == null) emptyMap() else previewPieceIds.associateBy { id ->
                // Use each piece's preferred slot, falling back to the item's
                // default slot when it is unknown.
                CosmeticCatalog.getCosmeticDefinition(id)?.preferredSlot() ?: slot
            }
        )
    }
    LaunchedEffect(previewPieceIds, previewsOwned) {
        if (!previewsOwned || slot == null) return@LaunchedEffect
        // Resolves each piece's target using the local skin's slim flag, read on the main thread;
        // if equipTarget fails or the definition is unknown, the default slot gets the
        // skin-resolved variant instead. associate also keeps the last pair per slot.
        val targets = previewPieceIds.associate { id ->
            val def = CosmeticCatalog.getCosmeticDefinition(id)
            (def?.let { CosmeticService.equipTarget(it, ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }).getOrNull() } ?: run {
                val skinSlim = ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }
                slot to CosmeticCatalog.resolveVariantForSkin(id, skinSlim)
            })
        }
        // Replacing this state recomputes the effective map and the preview source below.
        previewPieces.value = targets

        // Cape pieces are checked with the over flag and pet pieces with the pet flag; a load is
        // only requested for assets that are not yet loaded.
        targets.forEach { (targetSlot, cosmeticId) ->
            val over = targetSlot == BodySlot.Cape
            if (!isPreviewAssetLoaded(cosmeticId, over, targetSlot == BodySlot.Pet)) {
                CosmeticAssetCache.ensureCosmeticLoaded(cosmeticId)
            }
        }
    }

    val equipped = CosmeticCatalog.localEquipped().equipped
    val previewGroupIds = owned?.memberIds
    val currentPieces = previewPieces.value
    val mojangId = mojang?.id

    // Rebuilt only when one of these keys changes; the Mojang cape is tracked here by its id.
    val effective = remember(equipped, previewGroupIds, currentPieces, previewsOwned, mojangId) {
        // Works on a new mutable map, so the catalog's equipped map itself is not modified.
        val working = equipped.toMutableMap()

        // Overlay the previewed pieces on the locally equipped look.
        if (previewsOwned && currentPieces.isNotEmpty()) {
            // Remove the group's members first so none of them stay equipped
            // next to the previewed pieces.
            owned?.memberIds?.let { members ->
                working.values.removeAll { it in members }
            }
            // Previewed pieces overwrite whatever still occupies their slots.
            working.putAll(currentPieces)
        }

        // A selected Mojang cape replaces any cosmetic cape.
        if (mojang != null) {
            working.remove(BodySlot.Cape)
        }
        working
    }
    val mojangTextureHash = mojang?.textureHash
    // Re-read when the chosen cape's hash changes or when textureVersion signals a newly loaded
    // texture.
    val mojangTex = remember(mojangTextureHash, textureVersion) { mojang?.let { MojangCapeService.texture(it) } }
    // The local player's own cape texture, used when the chosen cape has no texture yet or no cape
    // is chosen.
    val localMojangTex = remember(mojangState, textureVersion) { MojangCapeService.localCapeTexture() }
    // The installs key rebuilds the source after a cosmetic asset has been installed.
    val source = remember(effective, installs, mojangTex, localMojangTex) { outfitPreviewSource(effective, mojangTex ?: localMojangTex) }

    // Placed after every remember and effect, so the same calls run on each composition whether or
    // not a preview is returned; a null here makes PreviewPanel use the live local player.
    if (!previewsOwned && mojang == null) return null
    // The hat flag is read from the effective map, so a previewed hat switches PreviewPanel to the
    // hat scale and anchor.
    return SelectionPreview(source, effective.containsKey(BodySlot.Hat))
}
