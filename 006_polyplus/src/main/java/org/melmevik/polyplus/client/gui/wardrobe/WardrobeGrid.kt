package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import org.melmevik.oneconfig.api.ui.v1.components.CardSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SelectionRingTone
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.gui.AnimatedPreviewImage
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.ppShapeOf
import org.melmevik.polyplus.client.gui.rememberAnimatedPreview
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private val CardActionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)

private val CardStripHeight = 36.dp

private val CardOutline = CardSelectionStyle(strokeWidth = 1.dp, outlineAlpha = 0f, selectionRingTone = SelectionRingTone.Text)

/**
 * Both indications set hoverAlphaShift to zero; only OutlineOnHover also turns on the outline.
 */
private val OutlineOnHover = ControlIndication(hoverAlphaShift = 0f, outline = true)

private val NoHoverFill = ControlIndication(hoverAlphaShift = 0f)

private val CARD_SUCCESS = Color(0xFF239A60)

private val CARD_NEUTRAL_CHIP = Color(0xFFD9D9D9)

private val CARD_SALE_TEXT = Color(0xFF101114)

/**
 * columns defaults to 4. onConsent defaults to a no-op lambda rather than null, and callers may
 * still pass null explicitly.
 */
@Composable
fun WardrobeGrid(
    entries: List<WardrobeEntry>,
    state: LazyGridState,
    ownedIds: Set<Int>,
    cartKeys: Set<String>,
    selection: WardrobeSelection?,
    variantPicks: Map<Int, Int>,
    storeVariantPicks: Map<Int, Int>,
    mojangBusy: Boolean,
    modifier: Modifier,
    coverFor: (CosmeticUiItem) -> Int,
    onOwned: (CosmeticUiItem) -> Unit,
    onClickOwned: (CosmeticUiItem) -> Unit,
    onPreviewOwned: (CosmeticUiItem) -> Unit,
    onSelectVariant: (itemId: Int, index: Int) -> Unit,
    onShop: (CosmeticStoreInfo) -> Unit,
    onPickStoreVariant: (itemId: Int, index: Int) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onMojang: (MojangCape?) -> Unit,
    onPreviewMojang: (MojangCape) -> Unit,
    onBundle: (BundleInfo) -> Unit,
    onBuyBundle: (BundleInfo) -> Unit,
    onLibraryAction: (WardrobeSection) -> Unit,
    onSelectOutfit: (OutfitInfo) -> Unit,
    onSelectSkin: (PlayerSkinInfo) -> Unit,
    onStatus: (String) -> Unit,
    columns: Int = 4,
    onConsent: (() -> Unit)? = {},
) {
    // Only vertical scrolling is enabled. `this` hands the container's scope to
    // WardrobeGridContent as its last argument.
    ScrollContainer(state = state, modifier = modifier, horizontal = false) {
        // The grid cells are laid out inside the container's box scope.
        WardrobeGridContent(
            columns, state, onConsent, entries, variantPicks, onOwned, selection, onClickOwned,
            onSelectVariant, onPreviewOwned, coverFor, storeVariantPicks, ownedIds, cartKeys, onShop,
            onAddToCart, onBuyNow, onPickStoreVariant, mojangBusy, onPreviewMojang, onMojang, onBundle,
            onBuyBundle, onLibraryAction, onStatus, onSelectOutfit, onSelectSkin, this,
        )
    }
}

internal fun equipAction(equipped: Boolean): CardAction =
    if (equipped) CardAction("Equipped", "tick") else CardAction("Equip", "profiles")

/**
 * Unlike equipAction, the active state passes false as the third CardAction argument, while the
 * inactive one keeps the default.
 */
internal fun wearAction(wearing: Boolean): CardAction =
    if (wearing) CardAction("Wearing", "tick", false) else CardAction("Wear", "profiles")

/**
 * Returns null for a non-favourite, so no badge is shown. The badge text is empty, leaving only
 * the star icon.
 */
internal fun favoriteBadge(favorite: Boolean): CardBadge? =
    if (favorite) CardBadge("", CardBadgeStyle.Accent, "star-filled") else null

internal fun favoriteMenuLabel(favorite: Boolean): String =
    if (favorite) "Remove from favourites" else "Add to favourites"

/**
 * Zero and one get their own wording; every other count, including a negative one, falls through
 * to the plural form, so -2 gives "-2 cosmetics".
 */
internal fun cosmeticCountLabel(count: Int): String = when (count) {
    0 -> "No cosmetics"
    1 -> "1 cosmetic"
    else -> "$count cosmetics"
}

@Composable
internal fun CardDetailText(text: String) {
    // Detail lines use the theme's secondary text colour at 12sp and span the full card width.
    CardLabel(text, OneConfigTheme.current.textColorSecondary, 12.sp, Modifier.fillMaxWidth())
}

private val CardStripHeight_2 = 44.dp

/** The card's bottom strip showing its state + available action. */
@Composable
private fun CardStateLabel(action: CardAction) {
    val theme = OneConfigTheme.current; val color = theme.textColor
    Column(Modifier.fillMaxWidth().background(theme.chipBackground)) {
        Divider()
        // The row is 1dp short of CardStripHeight_2 (43dp of 44dp), leaving that 1dp for the divider
        // above it.
        Row(
            Modifier.fillMaxWidth().height(CardStripHeight_2 - 1.dp),
            Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
        ) {
            Icon(action.icon, null, Modifier.size(16.dp), color)
            Text(action.label, color = color, style = theme.typography.body.merge(CardActionLabel), maxLines = 1)
        }
    }
}

/**
 * Rename popup anchored below a grid card while its name is edited.
 */
@Composable
internal fun RenamePopup(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit,) {
    // Theme used by the rename popup's title, divider and text styles.
    val theme = OneConfigTheme.current
    // The rename buffer starts at the current name; typing fills the input.
    val value = remember { mutableStateOf(current) }
    // Focus requester for the name field.
    val requester = remember { FocusRequester() }
    // Commit only a non-blank, changed name; dismiss either way.
    val save = remember(onDismiss, current, onSave) {
        {
            // Trimming makes a whitespace-only entry count as empty, and "  Foo " against a
            // current name of "Foo" counts as unchanged, so neither is saved.
            val trimmedValue = value.value.trim()
            if (trimmedValue.isNotEmpty() && trimmedValue != current) {
                onSave(trimmedValue)
            }
            // The popup closes even when nothing was saved, so Apply never leaves it open.
            onDismiss()
        }
    }
    // Escape closes through onDismiss, not save, so the typed buffer is dropped.
    EscapeCloses(onDismiss)
    // The popup sits below the card, aligned to its end edge, with a 4dp gap.
    val pS = rememberAnchoredPosition(Placement.BelowEnd, 4.dp)
    // The popup is focusable so that it receives keyboard input for the name field. An outside
    // dismiss request closes it without saving.
    Popup(popupPositionProvider = pS, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Column(
            Modifier
                .width(240.dp)
                .cornerRadius(8.dp)
                .background(theme.cardSecondary)
                .panelBorder(theme.onBgAlt, 8.dp, 0.9f),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), Arrangement.spacedBy(10.dp)) {
                Text("Rename Wardrobe Slot", style = theme.typography.title.merge(TextStyle(fontSize = 14.sp)))
                Row(
                    Modifier.fillMaxWidth().height(28.dp).cornerRadius(6.dp).background(theme.card)
                        .panelBorder(theme.onBgAlt, 6.dp, 0.9f)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    Arrangement.spacedBy(4.dp), Alignment.CenterVertically,
                ) {
                    TextField(value.value, { value.value = it; false }, Modifier.weight(1f).focusRequester(requester), maxLines = 1, singleLine = true, bordered = false)
                    Icon(Flaticon.CheckAll, "Apply", Modifier.size(16.dp).padding(2.dp).onClick { save() }, theme.textColor)
                    // Cancel skips save, so the edited text is discarded.
                    Icon(Flaticon.Rubbish, "Cancel", Modifier.size(16.dp).padding(2.dp).onClick(onDismiss), theme.textColor)
                }
            }
            Divider()
            Row(
                Modifier.fillMaxWidth().color(theme.actionSurface).width(240.dp).cornerRadius(8.dp).height(46.dp),
                Arrangement.spacedBy(0.dp), Alignment.CenterVertically,
            ) {
                Button({ Icon(Flaticon.Export, null, Modifier.size(15.dp), theme.textColor) }, "Export", actionTabTint(theme), { }, Modifier.weight(1f))
                Button({ Icon(Flaticon.ArrowRotate, null, Modifier.size(15.dp), theme.textColor) }, "Change Name", actionTabTint(theme), { }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Background of a [CardBadgeStyle.New] badge tab.
 */
private val CARD_SUCCESS_3 = Color(0xFF22C55E)

/**
 * Text and icon colour of a [CardBadgeStyle.Sale] badge tab.
 */
private val CARD_SALE_TEXT_3 = Color(0xFF5FB684)

/**
 * Background of a [CardBadgeStyle.Sale] badge tab.
 */
private val CARD_NEUTRAL_CHIP_3 = Color(0xFF2B2B2B)

/**
 * A small `ANIMATED` tag.
 */
@Composable
private fun AnimatedTag(modifier: Modifier) {
    // Background before padding, so the dark chip covers the padding too.
    Text(
        text = "ANIMATED",
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.55f), OneConfigTheme.shape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color.White,
        style = TextStyle(fontSize = 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
    )
}

/**
 * A badge tab for a card: a labelled pill, or a bare icon tab when the label is empty.
 * Two of its corners are rounded, coloured by the badge's style.
 */
@Composable
private fun CardBadgeTab(badge: CardBadge, modifier: Modifier) {
    val theme = OneConfigTheme.current
    // The favourite tab is a bare icon: 40 wide instead of the label pill's 81.
    val isIcon = badge.label.isEmpty()
    val textColor = when (badge.style) {
        CardBadgeStyle.New -> Color.White
        CardBadgeStyle.Sale -> CARD_SALE_TEXT_3
        CardBadgeStyle.Accent -> theme.accentTextColor
    }
    // Clip comes before background so the colour takes the two-corner shape, and padding comes
    // after it so the colour fills the padded area. With 10 dp padding per side, the 40 dp icon
    // tab leaves 20 dp for the 12 dp icon.
    Row(
        modifier = modifier
            .widthIn(min = if (isIcon) 40.dp else 81.dp)
            .height(21.dp)
            .then(if (isIcon) {
                // Only the icon tab gets a test tag, since it draws no label text to find it by.
                Modifier.semantics {
                    testTag = "favouriteTab"
                }
            } else Modifier)
            .clip(ppShapeOf(topStart = 7.dp, bottomEnd = 7.dp))
            .background(
                when (badge.style) {
                    CardBadgeStyle.New -> CARD_SUCCESS_3
                    CardBadgeStyle.Sale -> CARD_NEUTRAL_CHIP_3
                    CardBadgeStyle.Accent -> OneConfigTheme.accent
                }
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn for both kinds, so an empty label with no icon gives an empty coloured
        // tab.
        if (badge.icon != null) {
            Icon(badge.icon, null, tint = textColor, modifier = Modifier.size(12.dp))
        }
        // Leaving out the empty label keeps spacedBy from adding a 4 dp gap that would push the
        // icon off centre.
        if (!isIcon) {
            Text(
                text = badge.label,
                color = textColor,
                style = theme.typography.body.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
    }
}

@Composable fun WardrobeBanner(text: String, action: String, onAction: () -> Unit) {
  val theme = LocalOneConfigTheme.current
  // Modifier order matters: the first padding adds a 4dp gap outside the background and border,
  // and the last adds spacing inside them.
  Row(
      Modifier.fillMaxWidth()
          .padding(top = 4.dp)
          .background(theme.backterSecondaryAndDesc)
          .border(
              1.dp,
              theme.backgroundTertiaryColor,
              OneConfigUITheme.shapesSource().xs,
          )
          .padding(horizontal = 8.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // weight(1f) lets the text take the leftover width, which pushes the button to the row's end.
    Text(
        text = text,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.weight(1f),
    )
    TextButton(text = action, onClick = onAction, size = ControlSize.Compact)
  }
}

@Composable
private fun LibraryIntro(note: String, action: String?, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(33.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(note, Modifier.weight(1f), color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        // With a null action no button is drawn, and the note fills the row.
        if (action != null) {
            TextButton(action, icon = "plus", onClick = onAction)
        }
    }
}

// Shows a note with a button; the button opens the consent step for online services.
@Composable
private fun ConsentNote(text: String, onConsent: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    if (open) {
        // The first lambda only cancels, so it is remembered once. The second is rebuilt when
        // onConsent changes, so a stale callback is never called. It closes the step before
        // calling onConsent.
        ConsentStep(
            "Gala capes and cosmetics need online services.",
            Modifier.fillMaxWidth(),
            remember { { open = false } },
            remember(onConsent) { { open = false; onConsent() } }
        )
        // The consent step takes the note's place. The row below is skipped until the step closes.
        return
    }
    // Clip and border share this shape so the outline follows the rounded corners.
    val shape = OneConfigTheme.shape(16.dp)
    Row(
        Modifier.fillMaxWidth().height(57.dp).clip(shape).border(1.dp, OneConfigTheme.current.borderColor, shape).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the text take the leftover width, which keeps the button at the end.
        Text(text, Modifier.weight(1f), OneConfigTheme.current.textColorSecondary, OneConfigTheme.current.typography.small)
        TextButton("Turn on online services", remember { { open = true } }, Modifier, ControlStyle.Primary, ControlSize.Large)
    }
}

// Full-span entries take the whole grid row.
private fun LazyGridItemSpanScope.span(entry: WardrobeEntry): GridItemSpan =
    if (entry.fullSpan) GridItemSpan(maxLineSpan) else GridItemSpan(1)

// Fixed-column lazy grid of wardrobe entries inside a scroll container; the browse-all slot spans a whole row.
@Composable
private fun WardrobeGrid(
    entries: List<WardrobeEntry>,
    state: LazyGridState,
    ownedIds: Set<String>,
    cartKeys: Set<String>,
    selection: WardrobeSelection?,
    variantPicks: MutableMap<String, String>,
    storeVariantPicks: MutableMap<String, String>,
    mojangBusy: Boolean,
    modifier: Modifier = Modifier,
    coverFor: (WardrobeEntry) -> ImageBitmap?,
    onOwned: (WardrobeEntry) -> Unit,
    onClickOwned: (WardrobeEntry) -> Unit,
    onPreviewOwned: (WardrobeEntry) -> Unit,
    onSelectVariant: (WardrobeEntry, String?) -> Unit,
    onShop: (WardrobeEntry) -> Unit,
    onPickStoreVariant: (WardrobeEntry, String?) -> Unit,
    onAddToCart: (WardrobeEntry, String) -> Unit,
    onBuyNow: (WardrobeEntry, String) -> Unit,
    onMojang: (WardrobeEntry) -> Unit,
    onPreviewMojang: (WardrobeEntry) -> Unit,
    onBundle: (WardrobeEntry) -> Unit,
    onBuyBundle: (WardrobeEntry) -> Unit,
    onLibraryAction: (WardrobeEntry) -> Unit,
    onSelectOutfit: (WardrobeEntry) -> Unit,
    onSelectSkin: (WardrobeEntry) -> Unit,
    onStatus: (String) -> Unit,
    columns: Int,
    onConsent: (() -> Unit)?,
) {
    ScrollContainer(modifier = modifier) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy grid keys must be unique. Pairing the category ordinal with the id lets the
            // same id appear in two categories. A repeated id within one category would make the
            // grid throw.
            items(
                entries,
                key = { entry -> entry.category.ordinal to entry.id },
                // the browse-all slot takes the full row, every other tile one cell
                span = { entry ->
                    androidx.compose.foundation.lazy.grid.GridItemSpan(
                        if (entry.browseAllSlot) maxLineSpan else 1,
                    )
                },
            ) { entry ->
                val category = entry.category
                val owned = ownedIds.contains(entry.id)
                val ref = entry.ref
                val historicalPro = category == WardrobeCategory.HISTORICAL
                val proMember = ref is CatalogRef.Store && (ref.item.requiresSub || historicalPro)
                // A null bundle flag counts as not a bundle.
                val bundleSubIncluded = ref is CatalogRef.Store && entry.bundle == true && ref.item.requiresSub
                val canWear = loadoutCanEverEquipSlot(category) || category == WardrobeCategory.OUTFITS
                // The else branch covers both a missing selection and the outfits category. There,
                // only the built-in default outfit counts as in use, and only while no outfit is
                // active. The && chain reaches the selection only for that default tile.
                val inUse = if (selection != null && category != WardrobeCategory.OUTFITS) {
                    !entry.browseAllSlot && ref is CatalogRef.Licensed &&
                        selection.active[category]?.let { getBackendId(it) } == ref.item.id
                } else {
                    !entry.browseAllSlot && category == WardrobeCategory.OUTFITS &&
                        entry.id == "default" && entry.gameEntryId == null &&
                        selection!!.activeOutfit == null
                }
                // The pending placeholder is never looked up in the selecting set.
                val entrySelectionBusy = selection != null && entry.id != PENDING_CATALOG_ID &&
                    selection.selecting.contains(loadoutKey(entry.id, entry.category, entry.gameEntryId))
                // A tile is busy while it is the pending placeholder, while its own loadout key is
                // being selected, or, for Mojang outfits, while any Mojang request runs.
                val entryBusy = entry.id == PENDING_CATALOG_ID || entrySelectionBusy ||
                    (ref is CatalogRef.MojangOutfit && mojangBusy)
                // colour palette for the tile frame, taken from the entry's slots or skin id
                val framePalette = when (ref) {
                    is CatalogRef.LibraryGameOutfit -> ref.preset?.let { cosmeticPaletteOf(it.slots) }
                    is CatalogRef.MojangOutfit -> cosmeticPaletteOf(ref.slots)
                    is CatalogRef.Licensed -> cosmeticPaletteOf(ref.item.slots)
                    // Entries with no ref take their frame colours from the skin id.
                    null -> paletteForSkinId(entry.id)
                    else -> null
                }
                WardrobeItemCard(
                    name = entry.name,
                    blurb = when (ref) {
                        is CatalogRef.LibraryModel -> resolveLibraryModel(ref.entry).category?.subtitle
                        is CatalogRef.LibraryGameOutfit -> "Play Together outfit"
                        is CatalogRef.MojangOutfit -> "Mojang outfit"
                        is CatalogRef.Store ->
                            if (entry.category == WardrobeCategory.ENCHANTS) enchantVisualOf(ref.item.id)?.blurb else null
                        else -> null
                    },
                    detail = entry.detail,
                    owned = owned,
                    ownedLabel = ref.categoryOwnedHeadline(),
                    rarityAccent = ref.categoryRarityAccent(),
                    soldOut = entry.stockAvailable == false,
                    fullBleed = entry.browseAllSlot,
                    defaultSkin = entry.category == WardrobeCategory.SKINS && entry.id == SkinIds.DEFAULT,
                    inUse = inUse,
                    category = category,
                    gameEntryId = entry.gameEntryId,
                    hasSkinTexture = entry.hasSkinTexture,
                    skinExplicit = ref is CatalogRef.Licensed && ref.item.hasSkinTexture && entry.texture != null,
                    framePalette = framePalette,
                    cover = coverFor(entry),
                    onConsent = onConsent.takeIf { ref is CatalogRef.Licensed && ref.item.requiresSub },
                    click = when {
                        // The first matching branch wins. Mojang, library and skin entries are
                        // routed by type before ownership is checked. Unowned store models and
                        // licensed skins reach the Mojang handler only after the owned and
                        // subscription cases have been passed over.
                        ref is CatalogRef.MojangOutfit -> ({ onPreviewMojang(entry) })
                        ref is CatalogRef.LibraryModel -> ({ onLibraryAction(entry) })
                        ref is CatalogRef.LibraryGameOutfit -> ({ onSelectOutfit(entry) })
                        entry.category == WardrobeCategory.SKINS -> ({ onSelectSkin(entry) })
                        owned && ref is CatalogRef.Licensed -> ({ onOwned(entry) })
                        // Owned historical entries that are not licensed only show a status
                        // message.
                        owned && historicalPro -> ({ onStatus("Historical requires a Premium subscription.") })
                        bundleSubIncluded -> ({ onStatus("Bundle includes a Premium subscription — buy to claim it.") })
                        ref is CatalogRef.Store && ref.item.requiresSub -> ({ onStatus("Subscription membership available in the store.") })
                        // Owned entries that no earlier branch claimed get a null click.
                        owned -> null
                        ref is CatalogRef.Store && ref.item.type == "model" -> ({ onMojang(entry) })
                        ref is CatalogRef.Licensed && ref.item.hasSkinTexture -> ({ onMojang(entry) })
                        category == WardrobeCategory.OUTFITS && owned -> ({ onOwned(entry) })
                        category == WardrobeCategory.OUTFITS -> null
                        else -> ({ })
                    },
                ) {
                    if (category == WardrobeCategory.OUTFITS) {
                        when {
                            ref is CatalogRef.LibraryModel -> LibraryModelButton(entry.entry, cartKeys, onLibraryAction)
                            ref is CatalogRef.LibraryGameOutfit -> LibraryGameOutfitEquipButton(entry, inUse, onSelectOutfit)
                            ref is CatalogRef.MojangOutfit -> OutfitTileBuyButton(entry, Tokens.Shapes.SM, onClick = { onMojang(entry) }, clickBusy = { mojangBusy })
                            ref is CatalogRef.Store -> StoreEntryButton(
                                entry, ownedIds, cartKeys, storeVariantPicks, onPickStoreVariant,
                                { onAddToCart(entry, it) }, { onBuyNow(entry, it) }, onSelectVariant, onPreviewOwned,
                                // entries with more than one cost go through the consent callback
                                onBuy = onConsent?.takeIf { entry.costs.size > 1 },
                                equip = { onOwned(entry) },
                            )
                            // Without a selection, no equip or unequip handler is passed.
                            ref is CatalogRef.Licensed -> OwnedOutfitButton(entry, inUse, Tokens.Shapes.SM, onClick = selection?.let { { onSelectVariant(entry, null) } }, onUnequip = selection?.let { { onLibraryAction(entry) } })
                            else -> DefaultOutfitButton(entry, inUse, onSelectOutfit)
                        }
                    } else if (category == WardrobeCategory.SKINS) when {
                        // Bundles that include a subscription are checked first, so they show the
                        // buy-bundle section whether owned or not.
                        bundleSubIncluded -> OwnedBundleSection(entry, Tokens.Shapes.SM, { onBuyBundle(entry) })
                        owned && ref is CatalogRef.Licensed -> OwnedBundleSection(
                            entry = entry,
                            shape = Tokens.Shapes.SM,
                            onSell = { onLibraryAction(entry) },
                            onRefund = { onLibraryAction(entry) },
                            selected = inUse,
                            // dual-cost owned store tiles can be re-bought
                            onRebuy = (ref as? CatalogRef.Store)?.let { s ->
                                { if (s.item.requiresSub) onStatus("Subscription membership available in the store.") else onBundle(entry) }.takeIf { s.item.costs.size > 1 }
                            },
                            consumable = ref is CatalogRef.Store && ref.consumable != null,
                        )
                        else -> BundleSection(entry, owned, onBundle, Tokens.Shapes.SM)
                    }
                    // The equip button needs an active selection and a category the loadout can
                    // hold, or the outfits category.
                    if (selection != null && canWear) {
                        // CompositionLocal values can only be read during composition, so the
                        // skip-confirm flag is captured here for use inside the click handler
                        // below.
                        val skipConfirm = LocalSkipSwapConfirm.current
                        Spacer(Modifier.height(Tokens.Spacing.SM))
                        PrimaryButton(
                            if (entry.gameEntryId == null) "Equip" else "Equip",
                            modifier = Modifier.fillMaxWidth(),
                            busy = entrySelectionBusy,
                            enabled = !entryBusy,
                            onClick = {
                                // historical non-skin tiles ask before replacing a different equipped entry
                                val confirm = historicalPro && category != WardrobeCategory.SKINS &&
                                    !skipConfirm && selection.active[category]?.let { getBackendId(it) } != entry.id
                                // resolve the entry to its ref and run the matching call
                                val run: () -> Unit = {
                                    when {
                                        // Entries with a game entry id take precedence over the
                                        // licensed and store cases. They act only when the ref is
                                        // a game outfit, and any other ref with a game entry id
                                        // does nothing.
                                        entry.gameEntryId != null ->
                                            ref.let { if (it is CatalogRef.LibraryGameOutfit) onSelectOutfit(entry) }
                                        // The second argument is the entry id only when the entry
                                        // has colours, otherwise null.
                                        ref is CatalogRef.Licensed -> onSelectVariant(
                                            entry.withVariant(variantPicks[entry.id]),
                                            entry.colors?.let { entry.id },
                                        )
                                        ref is CatalogRef.Store -> onAddToCart(entry, "series")
                                    }
                                    Unit
                                }
                                if (confirm) WardrobeDialogs.open(
                                    title = "Swap equipped $category?",
                                    message = "This snapshots into your active loadout - creature dresses, spells and co. load from it next game.",
                                    detail = "Unequip in Manage is clearing, not a refund. Subsequent play (creature kills, spell casts) makes this more expensive.",
                                    onConfirm = run,
                                    dontAskAgainLabel = "Don't ask me again",
                                ) else run()
                            },
                        )
                    }
                    // Dual pricing shows only for entries with more than one cost. The spacer is
                    // added whenever the tile is wearable.
                    if (entry.costs.size > 1) {
                        if (canWear) Spacer(Modifier.height(Tokens.Spacing.SM))
                        DualPriceRow(
                            cashOffered = entry.cashAvailable == true,
                            cashEnabled = entry.buyable != false && entry.stockAvailable != false && !owned,
                            cashBusy = entryBusy,
                            cashOnClick = {
                                when (ref) {
                                    is CatalogRef.Store -> if (ref.item.requiresSub) onStatus("Subscriptions are available in the store.") else onBundle(entry)
                                    is CatalogRef.Licensed -> if (ref.item.requiresSub) onStatus("Subscription membership available in the store.") else onClickOwned(entry)
                                    is CatalogRef.MojangOutfit -> onMojang(entry)
                                    else -> Unit
                                }
                            },
                            gemOffered = entry.gemAvailable,
                            gemEnabled = entry.gemBuyable,
                            gemBusy = selection?.active?.equals("gem.${entry.id}") == true || selection?.selecting?.contains("gem.${entry.id}") == true,
                            gemPromo = entry.gemPromo,
                            gemOnClick = {
                                if (entry.gemReason != null) onStatus("Gem purchases unlock after the launch window.")
                                else when {
                                    // Subscription items are not bought through the gem button;
                                    // both ref kinds only show how to subscribe.
                                    ref is CatalogRef.Store && ref.item.requiresSub -> ref.item.id.let { onStatus("Subscribe with gems in-client: /gems subscribe") }
                                    ref is CatalogRef.Licensed && ref.item.requiresSub -> ref.item.id.let { onStatus("Subscribe with gems in-client: /gems subscribe") }
                                    // use the picked variant, else the default one, else the only variant there is
                                    ref is CatalogRef.Licensed -> ref.item.id.let {
                                        // An empty pick counts as no pick. For example, a pick of
                                        // "" with default variant "red" keeps "red". With neither,
                                        // the only variant id is passed when exactly one exists,
                                        // otherwise null.
                                        val keep = variantPicks[entry.id]?.ifEmpty { null } ?: entry.defaultVariantId
                                        onSelectVariant(entry.withVariant(keep), keep ?: entry.variantIds?.singleOrNull())
                                    }
                                    // The store variant handler gets the raw pick, which may be
                                    // null or empty.
                                    ref is CatalogRef.Store -> onPickStoreVariant(entry, variantPicks[entry.id])
                                    else -> Unit
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Needs BoxWithConstraintsScope so the card height can be set from the incoming maxWidth.
 */
@Composable
private fun BoxWithConstraintsScope.WardrobeCardContent(
    variants: List<CosmeticVariantUi>,
    previewUrl: String?,
    hovered: Boolean,
    selectedVariantId: Int?,
    onPickVariant: (Int) -> Unit,
    thumbnail: @Composable (Modifier) -> Unit,
) {
    // Square.
    Box(
        Modifier
            .fillMaxWidth()
            .height(maxWidth)
            .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(5.dp), hoverable = false),
    ) {
        // The animated preview is only requested while hovered and only for cards that have a preview URL.
        val preview = rememberAnimatedPreview(if (hovered) previewUrl else null)
        // While the preview is still null (not yet loaded or no URL), animating stays false, so
        // the thumbnail remains fully visible.
        val animating = hovered && preview != null

        // Static thumbnail is the base layer and stays mounted always; it is hidden while the preview plays.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (animating) 0f else 1f }) { thumbnail(Modifier.fillMaxSize()) }

        // Clipping to the card shape keeps the frames inside the card bounds.
        if (animating && preview != null) AnimatedPreviewImage(preview, Modifier.fillMaxSize().clip(OneConfigTheme.shape(5.dp)))

        // "Animated" tag on every card that has an animated preview.
        if (previewUrl != null) AnimatedTag(Modifier.align(Alignment.TopStart).padding(4.dp))

        // Per-artwork swatch picker — hover-only, top-right.
        if (hovered && variants.size > 1) {
            // A card with zero or one variant gets no picker, since there is nothing to switch to.
            VariantSwatches(
                variants = variants,
                selectedVariantId = selectedVariantId,
                onPick = onPickVariant,
                modifier = Modifier.align(Alignment.TopEnd).padding(2.dp),
            )
        }
    }
}

@Composable
private fun VariantSwatchAt(variant: CosmeticVariantUi, selectedVariantId: Int?, onPick: (Int) -> Unit) {
    // A null selection marks no swatch as selected.
    val selected = selectedVariantId != null && variant.id == selectedVariantId
    // The pick callback receives the variant id, not its artId; swatches here play no sound.
    VariantSwatch(variant, variant.artId, selected, width = 14.dp, sound = null) { onPick(variant.id) }
}

/**
 * A vertical column of swatches for a cosmetic's variants, aligned
 * to the end edge. Each swatch is its own [TooltipBox] so hovering it
 * shows the variant's name.
 */
@Composable
private fun variantSwatchesContent(
	variants: List<CosmeticVariantUi>,
	selectedVariantId: Int?,
	onPick: (Int?) -> Unit,
) {
	// Full width gives Alignment.End room to push the swatches to the end edge.
	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.spacedBy(4.dp),
		horizontalAlignment = Alignment.End,
	) {
		variants.forEach { variant ->
			TooltipBox(
				variant.name,
				Modifier,
				TooltipPlacement.AboveStart,
			) { variantSwatchTooltipContent(variant, selectedVariantId, onPick) }
		}
	}
}

// ── Rename dialog popup ─────────────────────────────────────────────

private fun renamePopupConfirm(
	onDismiss: () -> Unit,
	current: String,
	onSave: (String) -> Unit,
	value: MutableState<String>,
) {
	val name = renamePopupValue(value).trim()
	// A blank or whitespace-only name does nothing, leaving the popup open so the user can keep
	// editing.
	if (name.isNotEmpty()) {
		onDismiss()
		// An unchanged name still closes the popup but skips onSave; surrounding spaces are
		// trimmed before this comparison.
		if (name != current) onSave(name)
	}
}

private fun renamePopupOnChange(value: MutableState<String>, it: String) = renamePopupSetValue(value, it)

@Composable private fun AnimatedTag_9(modifier: Modifier) {
  Box(modifier)
}

@Composable private fun RenamePopup_9(
  current: String, onSave: (String) -> Unit, onDismiss: () -> Unit,
) {
  val theme = LocalOneConfigTheme.current
  val focusRequester = remember { FocusRequester() }
  // Keyed on current, so the edit buffer resets to the new name whenever the caller passes a
  // different current.
  val value = remember(current) { mutableStateOf(current) }
  // Trims before the empty check, so "  Set 1 " saves as "Set 1" and a whitespace-only name never
  // reaches onSave. It does not dismiss the popup itself.
  val save = { val name = value.value.trim(); if (name.isNotEmpty()) onSave(name) }
  PopupPanel(onDismiss, focusAnchor = focusRequester) {
    Column(
        Modifier.width(240.dp).popupSurface().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(text = "Rename", color = theme.textColor, style = theme.typography.label)
      // Enter goes through the same save, so it obeys the same blank rule. Input is capped at 64
      // characters.
      TextField(
          value = value.value,
          onChange = { value.value = it },
          placeholder = current,
          size = ControlSize.Compact,
          maxLength = 64,
          modifier = Modifier.fillMaxWidth(),
          focusRequester = focusRequester,
          onDone = { save() },
      )
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      ) {
        TextButton(text = "Cancel", icon = "close", onClick = onDismiss, size = ControlSize.Compact)
        // isNotBlank matches save's trim-then-isNotEmpty rule, so the button is enabled exactly
        // when a click would call onSave.
        TextButton(
            text = "Save",
            icon = "tick",
            onClick = save,
            style = ControlStyle.Primary,
            size = ControlSize.Compact,
            enabled = value.value.isNotBlank(),
        )
      }
    }
    // Focus the name field as soon as the popup is shown.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
  }
}

@Composable private fun CardBadgeTab_9(
  badge: CardBadge,
  modifier: Modifier,
) {
  // Clips the offset head so it cannot draw past the tab's bounds.
  Box(
      modifier
          .clipToBounds()
          .semantics { contentDescription = "Favourite" },
  ) {
    PlayerHead(
        playerId = badge.playerUUID,
        usernameFallback = badge.username,
        fallback = badge.username,
        size = (11 * PT).dp,
        fontSize = 9.sp,
        modifier = Modifier.padding(start = (2 * PT).dp, top = (5 * PT).dp),
    )
  }
}

@Composable private fun LibraryIntro(note: String, action: String, onAction: () -> Unit) {
  val theme = LocalOneConfigTheme.current
  Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Icon(icon = "wardrobe", size = 18.sp, mood = theme.textAccent)
      Text(
          text = "How it works",
          color = theme.textPrimary,
          style = theme.typography.caption,
          modifier = Modifier.weight(1f),
      )
      TextButton(text = action, onClick = onAction, size = ControlSize.Compact)
    }
    Text(
        text = note,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.fillMaxWidth(),
    )
  }
}

/** Consent prompt that hides itself and calls [onConsent] once accepted. */
@Composable private fun ConsentNote_9(
  text: String,
  onConsent: () -> Unit,
) {
  val theme = LocalOneConfigTheme.current
  var open by remember { mutableStateOf(true) }
  // A hidden note reopens whenever consentA.value is false, so it stays hidden only while consent
  // is recorded there and returns if that value is cleared.
  if (!open && !consentA.value) open = true
  if (!open) return
  Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Hides the note locally before calling onConsent. Per the check above, it still reopens on
    // the next recomposition if consentA.value is false by then.
    TextButton(
        text = "I consent",
        icon = "tick",
        style = ControlStyle.Secondary,
        size = ControlSize.Compact,
        onClick = {
          open = false
          onConsent()
        },
    )
    Text(
        text = text,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.weight(1f),
    )
  }
}

private fun callSiteMethodType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    MethodHandles.Lookup::class.java,
    String::class.java,
    MethodType::class.java,
    Array<Any>::class.java,
)

private fun intMethodType(): MethodType = MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)

// Holds the result of linking a bootstrap call site or constant; a stored linkage error is rethrown on every get.
private class BootstrapLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        private val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

        // The first result stored for a cell wins; later ones are discarded.
        fun keep(id: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
            // compareAndSet makes concurrent links race for one slot, so every caller gets the
            // same stored result. The id must be 0 or 1 because the array has two cells.
            cells.compareAndSet(id, null, BootstrapLinkage(value, error))
            return requireNotNull(cells.get(id))
        }

        /**
         * Errors pass through unwrapped, while any other throwable is wrapped in
         * BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            val value = bootstrap.invokeWithArguments(*args)
            val site = if (value is CallSite) value else throw ClassCastException()
            // args[2] is the requested MethodType, and the returned site's target must match it
            // exactly.
            if (site.target.type() != args[2]) throw WrongMethodTypeException()
            site
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            // A constant bootstrap must take a Lookup first and at least one more parameter.
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) {
                throw BootstrapMethodError()
            }
            // Converts the bootstrap result to the requested constant type.
            MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        fun failure(e: ReflectiveOperationException): LinkageError {
            (e.cause as? LinkageError)?.let { return it }
            val error = when (e) {
                is IllegalAccessException -> IllegalAccessError(e.message)
                is NoSuchMethodException -> NoSuchMethodError(e.message)
                is NoSuchFieldException -> NoSuchFieldError(e.message)
                else -> IncompatibleClassChangeError(e.message)
            }
            error.initCause(e.cause ?: e)
            return error
        }

        /**
         * The cast is erased, so a checked exception is rethrown undeclared. The return type lets
         * callers write "throw pass(t)".
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(t: Throwable): RuntimeException = throw t as T
    }
}

