/*
 * Renders the wardrobe as a vertically scrolling grid of entries, plus the card, banner, note and
 * popup pieces used around it. WardrobeGrid puts a scroll container around WardrobeGridContent.
 * That function adapts the caller's id- and section-based callbacks to the item-, store- and
 * header-based ones the cell builder takes, then lays out every entry by index with its key and
 * span. WardrobeCard draws one card: a square cover with hover preview and swatches, a title
 * block, and an action strip described by a CardAction. Small helpers build the headings, covers,
 * actions, badges and labels for each kind of entry. BootstrapLinkage links method-handle call
 * sites and constants and keeps the first result stored for each of its slots.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.RectangleShape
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
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SelectionRingTone
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.components.selectableCard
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
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * Merged over the theme's body style in CardStateLabel, so only the size and weight are
 * overridden.
 */
private val CardActionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)

/**
 * Minimum height of the title block in WardrobeCard, so cards whose detail slot draws nothing stay
 * level with their neighbours.
 */
private val CardStripHeight = 36.dp

/**
 * Passed as the card body's selectableCard style: a 1dp stroke with zero outline alpha, and the
 * selection ring in the text tone.
 */
private val CardOutline = CardSelectionStyle(strokeWidth = 1.dp, outlineAlpha = 0f, selectionRingTone = SelectionRingTone.Text)

/**
 * Used on the action strip only when both the card and its action are enabled; hover adds an
 * outline rather than shifting the fill.
 */
private val OutlineOnHover = ControlIndication(hoverAlphaShift = 0f, outline = true)

/**
 * Used for the card body, and for a strip whose action can't run, so hovering leaves the fill
 * unchanged.
 */
private val NoHoverFill = ControlIndication(hoverAlphaShift = 0f)

/**
 * Border colour of an active card (equipped or worn).
 */
private val CARD_SUCCESS = Color(0xFF239A60)

private val CARD_NEUTRAL_CHIP = Color(0xFFD9D9D9)

private val CARD_SALE_TEXT = Color(0xFF101114)

/**
 * Public entry point: every piece of state (owned ids, cart keys, selection, variant picks, busy
 * flag) is read from the caller and every change goes out through a callback. columns defaults to
 * 4, and a null onConsent is later replaced by a no-op.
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
    coverFor: (CosmeticUiItem) -> Int?,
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
    // Only vertical scrolling is enabled, and the same LazyGridState goes both to the container
    // and to the grid inside it.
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

/**
 * The grid itself, inside [WardrobeGrid]'s scroll container: [columns] fixed columns, full-span
 * entries taking a whole row, each cell drawn by [WardrobeGridItemContent]. The public grid's
 * callbacks take ids and sections where the cells hand on items, store entries and library
 * headers; they are adapted here.
 */
@Composable
private fun WardrobeGridContent(
    columns: Int,
    state: LazyGridState,
    onConsent: (() -> Unit)?,
    entries: List<WardrobeEntry>,
    variantPicks: Map<Int, Int>,
    onOwned: (CosmeticUiItem) -> Unit,
    selection: WardrobeSelection?,
    onClickOwned: (CosmeticUiItem) -> Unit,
    onSelectVariant: (itemId: Int, index: Int) -> Unit,
    onPreviewOwned: (CosmeticUiItem) -> Unit,
    coverFor: (CosmeticUiItem) -> Int?,
    storeVariantPicks: Map<Int, Int>,
    ownedIds: Set<Int>,
    cartKeys: Set<String>,
    onShop: (CosmeticStoreInfo) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onPickStoreVariant: (itemId: Int, index: Int) -> Unit,
    mojangBusy: Boolean,
    onPreviewMojang: (MojangCape) -> Unit,
    onMojang: (MojangCape?) -> Unit,
    onBundle: (BundleInfo) -> Unit,
    onBuyBundle: (BundleInfo) -> Unit,
    onLibraryAction: (WardrobeSection) -> Unit,
    onStatus: (String) -> Unit,
    onSelectOutfit: (OutfitInfo) -> Unit,
    onSelectSkin: (PlayerSkinInfo) -> Unit,
    scope: BoxScope,
) {
    // The cell builder is called below with the grid item scope and an entry index. The three
    // adapter lambdas pass on only the id or section, e.g. picking variant 3 on item 42 calls
    // onSelectVariant(42, 3), and a header action calls onLibraryAction(header.section).
    val cell = WardrobeGridItemContent(
        entries, onConsent ?: {}, variantPicks, onOwned, selection, onClickOwned,
        { item, variantId -> onSelectVariant(item.id, variantId) }, onPreviewOwned, storeVariantPicks, ownedIds,
        cartKeys, onShop, onAddToCart, onBuyNow, { info, variantId -> onPickStoreVariant(info.id, variantId) },
        mojangBusy, onPreviewMojang, onMojang, onBundle, onBuyBundle, { header -> onLibraryAction(header.section) },
        onStatus, onSelectOutfit, onSelectSkin, coverFor,
    )
    // matchParentSize takes the container's size without making the container measure around the
    // grid. The gaps are 12dp both ways, and 12dp of bottom padding keeps the last row off the
    // edge.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = with(scope) { Modifier.matchParentSize() },
        state = state,
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys come from each entry so remembered cell state follows the entry when the list
        // changes; Compose rejects duplicate keys in one grid. With 4 columns, a full-span entry
        // takes all 4 slots and a card takes 1.
        items(entries.size, key = { entries[it].key }, span = { span(entries[it]) }) { cell(this, it) }
    }
}

/**
 * One wardrobe card: its cover (square, with the hover preview and the variant swatches) under an
 * optional badge tab, the title with its detail line, and the bottom strip that shows the card's
 * state and runs its action. Clicking the card selects it; a right click opens [menuActions].
 * An active card (equipped, worn) has a green outline; a disabled one is dimmed and ignores clicks.
 */
@Composable
internal fun WardrobeCard(
    title: String,
    titleIcon: @Composable () -> Unit,
    action: CardAction,
    onAction: () -> Unit,
    active: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    cover: @Composable (Modifier) -> Unit,
    enabled: Boolean = true,
    badge: CardBadge? = null,
    variants: List<CosmeticVariantUi> = emptyList(),
    selectedVariant: Int? = null,
    onSelectVariant: (Int) -> Unit = {},
    primaryPreview: String? = null,
    menuActions: List<MenuAction> = emptyList(),
) {
    // The theme supplies the card background here and the title colour below.
    val theme = OneConfigTheme.current
    val shape = OneConfigTheme.shape(8.dp)
    // One interaction source is shared by the body's selectableCard and the hover state, so
    // hovering anywhere on the card counts as hovered.
    val source = remember { MutableInteractionSource() }
    // hovered drives WardrobeCardContent: it starts the animated preview and shows the variant
    // swatches.
    val hovered by source.collectIsHoveredAsState()
    // A disabled card is drawn at half alpha, still receives clicks but ignores them, and offers
    // an empty context menu. The active border is applied after the background so it is drawn over
    // it.
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .selectableCard(selected, { if (enabled) onSelect() }, shape, title, style = CardOutline, hoverIndication = NoHoverFill, interactionSource = source)
            .clip(shape)
            .background(theme.card)
            .then(if (active) Modifier.border(1.dp, CARD_SUCCESS, shape) else Modifier)
            .contextMenu { if (enabled) menuActions else emptyList() },
    ) {
        // Box layers the badge tab over the cover area.
        Box(Modifier.fillMaxWidth()) {
            // Padding comes before BoxWithConstraints, so maxWidth is the card width minus 16dp; a
            // 200dp card gets a 184dp square cover.
            BoxWithConstraints(Modifier.fillMaxWidth().padding(8.dp)) {
                WardrobeCardContent(variants, primaryPreview, hovered, selectedVariant, onSelectVariant, cover)
            }
            // The badge sits outside the padded box, so it lies flush with the card's top-left
            // corner.
            if (badge != null) CardBadgeTab(badge, Modifier.align(Alignment.TopStart))
        }
        // The title and the titleIcon slot stack 2dp apart, with 8dp side padding and at least
        // 36dp of height.
        Column(Modifier.fillMaxWidth().heightIn(min = CardStripHeight).padding(horizontal = 8.dp), Arrangement.spacedBy(2.dp)) {
            CardLabel(title, theme.textColor, 14.sp, Modifier.fillMaxWidth(), FontWeight.Medium)
            titleIcon()
        }
        Spacer(Modifier.height(6.dp))
        // The strip has its own click handler, separate from the card's onSelect. onAction runs
        // only when the card and action.enabled are both true, and action.label is its
        // accessibility label.
        Box(
            Modifier.fillMaxWidth().selectableCard(
                onClick = { if (enabled && action.enabled) onAction() }, shape = RectangleShape, label = action.label,
                hoverIndication = if (enabled && action.enabled) OutlineOnHover else NoHoverFill,
            ),
        ) { CardStateLabel(action) }
    }
}

// The parts WardrobeGridItemContent gives its cards: a detail line under the title and a cover,
// each handed on to the card part the wardrobe holds under another name.

/** A divider's header: after the section's title, a hairline fills the rest of the row. */
@Composable
internal fun RowScope.dividerTrailing(@Suppress("UNUSED_PARAMETER") entry: WardrobeEntry.Divider) {
    // The weight makes the hairline take whatever row width the section title leaves.
    Divider(Modifier.weight(1f))
}

/**
 * Builds the collection detail composable and invokes it at once, so callers get a plain
 * composable call.
 */
@Composable
internal fun ownedHeading(item: CosmeticUiItem) = CollectionDetailContent(false, item)()

/**
 * The modifier is the one the card's cover slot supplies; artId and coverFor are passed on
 * untouched.
 */
@Composable
internal fun ownedCover(artId: Int?, item: CosmeticUiItem, coverFor: (CosmeticUiItem) -> Int?, modifier: Modifier) =
    CosmeticThumbnailContent(artId, item, coverFor)(modifier, false)

/**
 * variantCount is passed on so the row can reflect how many variants the store entry has.
 */
@Composable
internal fun shopHeading(info: CosmeticStoreInfo, variantCount: Int) = WardrobeVariantInfoRow(info, variantCount)()

/**
 * Like ownedCover, the cover slot's modifier is passed straight to the variant thumbnail.
 */
@Composable
internal fun shopCover(variant: CosmeticVariantUi, info: CosmeticStoreInfo, modifier: Modifier) =
    ShopVariantThumbnail(variant, info)(modifier, false)

@Composable
internal fun mojangCover(cape: MojangCape, modifier: Modifier) = MojangCapeThumbnail(cape, modifier)

/** A bundle's detail line: its price, struck through beside the sale price when discounted. */
@Composable
internal fun bundleHeading(bundle: BundleInfo) = PriceLabel(bundle.basePrice, bundle.finalPrice, bundle.discounted)

/** A bundle's cover: the tile of its cover asset. */
@Composable
internal fun bundleCover(bundle: BundleInfo, modifier: Modifier) =
    CosmeticThumbnail(null, CosmeticType.Unknown, "bundle-${bundle.id}", modifier, false, bundle.coverAssetId)

/**
 * The wrapper drops null status messages and forwards the others to onStatus. renaming and
 * deleting are owned by the caller, so the dialogs' open state is not held inside this heading.
 */
@Composable
internal fun outfitHeading(
    entry: WardrobeEntry.Outfit,
    outfit: OutfitInfo,
    onStatus: (String) -> Unit,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) = OutfitDialogs(entry, outfit, { it?.let(onStatus) }, renaming, deleting)()

@Composable
internal fun outfitCover(outfit: OutfitInfo, modifier: Modifier) = OutfitThumbnail(outfit, modifier)

/**
 * Unlike outfitHeading, onStatus goes through unwrapped.
 */
@Composable
internal fun skinHeading(
    skin: PlayerSkinInfo,
    onStatus: (String) -> Unit,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) = SkinCardDetails(skin, onStatus, renaming, deleting)()

@Composable
internal fun skinCover(skin: PlayerSkinInfo, modifier: Modifier) = SkinThumbnail(skin, modifier)

/**
 * Maps the equipped flag to a strip label and icon: a tick for "Equipped", "profiles" for "Equip".
 */
internal fun equipAction(equipped: Boolean): CardAction =
    if (equipped) CardAction("Equipped", "tick") else CardAction("Equip", "profiles")

/**
 * Same mapping for worn items; the "Wearing" action also passes false as its third argument.
 */
internal fun wearAction(wearing: Boolean): CardAction =
    if (wearing) CardAction("Wearing", "tick", false) else CardAction("Wear", "profiles")

/**
 * The label is empty, so CardBadgeTab's isEmpty check draws the 40dp icon-only tab with the star,
 * in accent colours and carrying the favouriteTab test tag.
 */
internal fun favoriteBadge(favorite: Boolean): CardBadge? =
    if (favorite) CardBadge("", CardBadgeStyle.Accent, "star-filled") else null

/**
 * Context-menu label that toggles with the current favourite state.
 */
internal fun favoriteMenuLabel(favorite: Boolean): String =
    if (favorite) "Remove from favourites" else "Add to favourites"

/**
 * 0 gives "No cosmetics", 1 gives "1 cosmetic" and 5 gives "5 cosmetics"; any other value,
 * negatives included, uses the plural form.
 */
internal fun cosmeticCountLabel(count: Int): String = when (count) {
    0 -> "No cosmetics"
    1 -> "1 cosmetic"
    else -> "$count cosmetics"
}

@Composable
internal fun CardDetailText(text: String) {
    // Secondary colour at 12sp, one step under the card title's 14sp medium.
    CardLabel(text, OneConfigTheme.current.textColorSecondary, 12.sp, Modifier.fillMaxWidth())
}

/**
 * Full height of the action strip, including its top divider.
 */
private val CardStripHeight_2 = 44.dp

/** The card's bottom strip showing its state + available action. */
@Composable
private fun CardStateLabel(action: CardAction) {
    // The icon and the label share the theme text colour.
    val theme = OneConfigTheme.current; val color = theme.textColor
    // The chip background sits behind both the divider and the row.
    Column(Modifier.fillMaxWidth().background(theme.chipBackground)) {
        Divider()
        // The row is 1dp short of CardStripHeight_2 (43dp of 44dp), leaving that 1dp for the divider
        // above it.
        Row(
            Modifier.fillMaxWidth().height(CardStripHeight_2 - 1.dp),
            Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
        ) {
            // The 16dp icon and the label are centred together, 8dp apart.
            Icon(action.icon, null, Modifier.size(16.dp), color)
            // maxLines = 1 keeps long labels from changing the strip height.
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
            // Trimming before comparing means "  Blue  " with current "Blue" saves nothing, and an
            // all-space entry trims to empty and is dropped.
            val trimmedValue = value.value.trim()
            if (trimmedValue.isNotEmpty() && trimmedValue != current) {
                onSave(trimmedValue)
            }
            // Runs whether or not onSave was called, so Apply always closes the popup.
            onDismiss()
        }
    }
    // Escape dismisses without saving.
    EscapeCloses(onDismiss)
    // The popup is anchored below-end of its anchor with a 4dp gap.
    val pS = rememberAnchoredPosition(Placement.BelowEnd, 4.dp)
    // The popup must be focusable for the text field to take key input; a dismiss request closes
    // it without saving.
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
                    // Each edit replaces the buffer; nothing is committed until save runs.
                    TextField(value.value, { value.value = it; false }, Modifier.weight(1f).focusRequester(requester), maxLines = 1, singleLine = true, bordered = false)
                    // Apply goes through save, so trimming and the unchanged-name check apply.
                    Icon(Flaticon.CheckAll, "Apply", Modifier.size(16.dp).padding(2.dp).onClick { save() }, theme.textColor)
                    // Cancel calls onDismiss directly and skips save.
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
    // White 7sp bold text on a 55%-alpha black pill. The padding comes after the background, so it
    // lies inside the pill.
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
    // Supplies the accent text colour for Accent badges.
    val theme = OneConfigTheme.current
    // The favourite tab is a bare icon: 40 wide instead of the label pill's 81.
    val isIcon = badge.label.isEmpty()
    // The icon and the label use the same colour, chosen per style.
    val textColor = when (badge.style) {
        CardBadgeStyle.New -> Color.White
        CardBadgeStyle.Sale -> CARD_SALE_TEXT_3
        CardBadgeStyle.Accent -> theme.accentTextColor
    }
    // widthIn only sets a minimum, so a long label widens the tab past 81dp while the height stays
    // 21dp. Clipping comes before the background so the fill takes the two-corner shape, and the
    // 10dp padding lies inside it.
    Row(
        modifier = modifier
            .widthIn(min = if (isIcon) 40.dp else 81.dp)
            .height(21.dp)
            .then(if (isIcon) {
                // Only the icon-only form gets the test tag.
                Modifier.semantics {
                    testTag = "favouriteTab"
                }
            } else Modifier)
            .clip(ppShapeOf(topStart = 7.dp, bottomEnd = 7.dp))
            .background(
                when (badge.style) {
                    // The background colour is chosen per style, the same way as the text colour
                    // above.
                    CardBadgeStyle.New -> CARD_SUCCESS_3
                    CardBadgeStyle.Sale -> CARD_NEUTRAL_CHIP_3
                    CardBadgeStyle.Accent -> OneConfigTheme.accent
                }
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn for both forms whenever one is set; an empty label with no icon gives
        // a blank 40dp tab.
        if (badge.icon != null) {
            Icon(badge.icon, null, tint = textColor, modifier = Modifier.size(12.dp))
        }
        // An icon tab never shows text, even though its Row could hold some.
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

@Composable
fun WardrobeBanner(text: String, action: String, onAction: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        Modifier
            .fillMaxWidth()
            .themedSurface(kind = SurfaceKind.Card, shape = OneConfigTheme.shape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("alert-circle", null, tint = theme.warning, modifier = Modifier.size(16.dp))
        Text(text = text, modifier = Modifier.weight(1f), color = theme.textColor, style = OneConfigTheme.current.typography.small)
        TextButton(action, icon = "keyboard", onClick = onAction)
    }
}

@Composable
internal fun LibraryIntro(note: String, action: String?, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(33.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(note, Modifier.weight(1f), color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        if (action != null) {
            TextButton(action, icon = "plus", onClick = onAction)
        }
    }
}

// Shows a note with a button; the button opens the consent step for online services.
@Composable
internal fun ConsentNote(text: String, onConsent: () -> Unit) {
    // open is local to this composition, so the note starts closed again when it re-enters
    // composition.
    var open by remember { mutableStateOf(false) }
    // While open, the consent step replaces the note entirely.
    if (open) {
        // One callback only closes the step; the other closes it and then calls onConsent. The
        // latter is remembered per onConsent so a new callback is picked up.
        ConsentStep(
            "Gala capes and cosmetics need online services.",
            Modifier.fillMaxWidth(),
            remember { { open = false } },
            remember(onConsent) { { open = false; onConsent() } }
        )
        // Returns early so the note row is not drawn under the step.
        return
    }
    val shape = OneConfigTheme.shape(16.dp)
    Row(
        Modifier.fillMaxWidth().height(57.dp).clip(shape).border(1.dp, OneConfigTheme.current.borderColor, shape).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, Modifier.weight(1f), OneConfigTheme.current.textColorSecondary, OneConfigTheme.current.typography.small)
        // The button only opens the step; onConsent runs only from inside it.
        TextButton("Turn on online services", remember { { open = true } }, Modifier, style = ControlStyle.Primary, size = ControlSize.Large)
    }
}

// Full-span entries take the whole grid row.
private fun LazyGridItemSpanScope.span(entry: WardrobeEntry): GridItemSpan =
    if (entry.fullSpan) GridItemSpan(maxLineSpan) else GridItemSpan(1)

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
        // Until a preview is available the static thumbnail stays visible, so hovering never shows
        // an empty cover.
        val animating = hovered && preview != null

        // Static thumbnail is the base layer and stays mounted always; it is hidden while the preview plays.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (animating) 0f else 1f }) { thumbnail(Modifier.fillMaxSize()) }

        // Clipping to the card shape keeps the frames inside the card bounds.
        if (animating && preview != null) AnimatedPreviewImage(preview, Modifier.fillMaxSize().clip(OneConfigTheme.shape(5.dp)))

        // "Animated" tag on every card that has an animated preview.
        if (previewUrl != null) AnimatedTag(Modifier.align(Alignment.TopStart).padding(4.dp))

        // Per-artwork swatch picker — hover-only, top-right.
        if (hovered && variants.size > 1) {
            // A null pick is ignored; an id is passed to onPickVariant.
            VariantSwatches(
                variants = variants,
                selectedVariantId = selectedVariantId,
                onPick = { id -> id?.let(onPickVariant) },
                modifier = Modifier.align(Alignment.TopEnd).padding(2.dp),
            )
        }
    }
}

@Composable
private fun VariantSwatchAt(variant: CosmeticVariantUi, selectedVariantId: Int?, onPick: (Int) -> Unit) {
    // A null selectedVariantId marks no swatch as selected.
    val selected = selectedVariantId != null && variant.id == selectedVariantId
    // The 14dp swatch uses the variant's own artwork and plays no sound; a click reports the
    // variant's id.
    VariantSwatch(variant, variant.artId, selected, width = 14.dp, sound = null) { onPick(variant.id) }
}

/**
 * The standard invokedynamic bootstrap shape: (Lookup, String, MethodType, Object[]) returning
 * CallSite.
 */
private fun callSiteMethodType(): MethodType = MethodType.methodType(
    CallSite::class.java,
    MethodHandles.Lookup::class.java,
    String::class.java,
    MethodType::class.java,
    Array<Any>::class.java,
)

/**
 * A method type taking an object and an int and returning an int.
 */
private fun intMethodType(): MethodType = MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)

// Holds the result of linking a bootstrap call site or constant; a stored linkage error is rethrown on every get.
private class BootstrapLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    // A stored linkage error is thrown on every call, not only the first, so a failed link never
    // returns a value.
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Only slots 0 and 1 exist; any other id makes AtomicReferenceArray throw an index error.
         */
        private val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

        // The first result stored for a cell wins; later ones are discarded.
        fun keep(id: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
            // Setting only from null lets racing first links store a single result between them.
            cells.compareAndSet(id, null, BootstrapLinkage(value, error))
            // Returns whichever result won, so every caller for an id shares one instance; no
            // shown code ever clears a slot.
            return requireNotNull(cells.get(id))
        }

        /**
         * args follow the bootstrap order, so args[2] is the expected MethodType. A non-CallSite
         * result, or a target whose type differs, raises an exception that is wrapped below.
         */
        fun site(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            val value = bootstrap.invokeWithArguments(*args)
            val site = if (value is CallSite) value else throw ClassCastException()
            if (site.target.type() != args[2]) throw WrongMethodTypeException()
            site
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            // The bootstrap must take at least two parameters and a Lookup first, or linking
            // fails.
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) {
                // Thrown inside the try, this error is caught by the Error clause and rethrown
                // unchanged.
                throw BootstrapMethodError()
            }
            // Converts the bootstrap result to the requested constant type.
            MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (t: Error) {
            throw t
        } catch (t: Throwable) {
            throw BootstrapMethodError(t)
        }

        /**
         * Maps a reflective failure to the matching linkage error, e.g. NoSuchMethodException
         * becomes NoSuchMethodError with the same message. A cause that is already a LinkageError
         * is returned as is.
         */
        fun failure(e: ReflectiveOperationException): LinkageError {
            (e.cause as? LinkageError)?.let { return it }
            val error = when (e) {
                is IllegalAccessException -> IllegalAccessError(e.message)
                is NoSuchMethodException -> NoSuchMethodError(e.message)
                is NoSuchFieldException -> NoSuchFieldError(e.message)
                else -> IncompatibleClassChangeError(e.message)
            }
            // The new error is built from a message only and has no cause yet, so initCause can
            // set the exception's cause, or the exception itself.
            error.initCause(e.cause ?: e)
            return error
        }

        /**
         * The cast to T is erased, so throw t throws the original throwable without a checked
         * declaration; the return type only lets callers write throw pass(t).
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(t: Throwable): RuntimeException = throw t as T
    }
}

