/*
 * Builds the wardrobe menu's panels in Compose: the equipped-slot rail, slot and cape art, the
 * bundle offer card, the capes-only notice and the outfit bar. railGroups turns the item list and
 * Mojang capes into RailGroups. EquippedRail flattens those groups into one slot list, gives each
 * slot a FocusRequester, and EquippedRailGroups hands those requesters out in the same order. Up
 * and down arrows go through equippedRailStep, which reports the new slot through onSelect and
 * moves focus two frames later. SeasonalBundlePanel loads the featured bundle asynchronously and
 * shows bundleOffer's fallback of unowned items until the bundle arrives.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.FeaturedBundle
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.OutfitSwitcher
import org.melmevik.polyplus.client.gui.wardrobe.PriceLabel
import org.melmevik.polyplus.client.gui.wardrobe.createOutfitFromCurrent
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.panel

private const val MOJANG_CAPE_SCALE = 0.68f

private const val OFFER_COUNT = 2

// Total rail width.
val RailWidth = 232.dp

private val SlotRowHeight = 40.dp

private val SlotArtSize = 30.dp

private val RailHeaderHeight = 48.dp

/**
 * Fixed height of each BundleRow. With 12.dp padding on every side, 52.dp is left inside, so
 * BundleRow's square art box comes out 52.dp wide.
 */
private val BundleRowHeight = 76.dp

// Slot types for the two rail sections, in display order.
private val MAIN_SLOTS: List<CosmeticType> = listOf(
    CosmeticType.Hat, CosmeticType.Cape, CosmeticType.Wings,
    CosmeticType.Aura, CosmeticType.Pet, CosmeticType.Emote,
)

/**
 * None of these types is Cape, so railGroupsAllowed removes every accessory slot when offline, and
 * the whole Accessories group is then dropped.
 */
private val ACCESSORY_SLOTS: List<CosmeticType> = listOf(
    CosmeticType.Glasses, CosmeticType.Backpack, CosmeticType.Shoulder,
    CosmeticType.Glove, CosmeticType.Boots,
)

/**
 * Groups the wardrobe rail into the Main and Accessories sections.
 * Only slots allowed for the given online state are kept, and empty groups are dropped.
 */
internal fun railGroups(
    items: List<CosmeticUiItem>,
    mojangCapes: List<MojangCape>,
    online: Boolean,
): List<RailGroup> = listOf(
    RailGroup("Main", MAIN_SLOTS.filter { railGroupsAllowed(online, it) }.map { railGroupsSlot(items, mojangCapes, it) }),
    RailGroup("Accessories", ACCESSORY_SLOTS.filter { railGroupsAllowed(online, it) }.map { railGroupsSlot(items, mojangCapes, it) }),
).filter { it.slots.isNotEmpty() }

/**
 * Row height used by SlotRow, taken from CustomizeKit so the rail rows match that kit's row
 * height.
 */
private val SlotRowHeight_2 = CustomizeKit.rowHeight

/**
 * Leaves 3.dp above and below the art box inside a SlotRow of height SlotRowHeight_2.
 */
private val SlotArtSize_2 = CustomizeKit.rowHeight - 6.dp

/** One wardrobe slot as a selectable row: the slot's art on the left, its type and item name on the right. */
@Composable
private fun SlotRow(slot: RailSlot, active: Boolean, requester: FocusRequester, onClick: () -> Unit) {
    // Slot rows show the equipped item, then the active Mojang cape, then a placeholder, in that
    // order of precedence.
    val theme = OneConfigTheme.current
    val name = slot.name
    // The selectableRow label joins the type and the item name, for example "Hat, Empty" for a
    // slot with nothing equipped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SlotRowHeight_2)
            .focusRequester(requester)
            .selectableRow(active, onClick, "${slot.type.displayName}, ${name ?: "Empty"}", OneConfigTheme.shape(CustomizeKit.rowRadius))
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(SlotArtSize_2)
                .clip(OneConfigTheme.shape(5.dp))
                .background(theme.componentBackground),
            contentAlignment = Alignment.Center,
        ) {
            val item = slot.item
            val cape = slot.cape
            // A slot holding both an item and a cape shows only the item, because the item branch
            // is checked first.
            when {
                item != null -> CosmeticArt(item, item.equippedVariantId, Modifier.fillMaxSize().padding(2.dp))
                cape != null -> MojangCapeArt(cape, Modifier.fillMaxSize())
                else -> SlotPlaceholder()
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = slot.type.displayName,
                color = SelectionDefaults.itemContentColor(active),
                style = theme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = name ?: "Empty",
                color = SelectionDefaults.itemSecondaryColor(active),
                style = theme.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

@Composable
fun ItemArt(item: CosmeticUiItem, variantId: Int?, modifier: Modifier, alignment: Alignment = Alignment.Center) {
    // Uses the art id for the requested variant and falls back to the first variant's id. If both
    // are null, or the catalog has no definition, coverUrl is null.
    val coverUrl = (item.artId(variantId) ?: item.variants.firstOrNull()?.id)?.let { CosmeticCatalog.getCosmeticDefinition(it)?.coverUrl }
    val cover = rememberRemoteImage(coverUrl)
    Box(modifier, Alignment.Center) {
        // The stars icon is shown whenever cover is null, which covers both a missing cover URL
        // and an image that has not loaded yet.
        if (cover != null) {
            // Drawn nearest-neighbour, never interpolated.
            Image(cover, null, Modifier.fillMaxSize(), alignment, ContentScale.Crop, 0f, null, FilterQuality.None)
        } else {
            ThemedIcon("assets/polyplus/ico/stars.svg", OneConfigTheme.current.textColorSecondary, 18.dp)
        }
    }
}

/** A Mojang cape, shown on the preview body. */
@Composable
fun MojangCapeArt(cape: MojangCape, modifier: Modifier) {
    val version = MojangCapeService.textureVersion
    // Keying on textureVersion as well as the hash means a change in
    // MojangCapeService.textureVersion looks the texture up again, even for the same cape.
    val texture = remember(cape.textureHash, version) { MojangCapeService.texture(cape) }
    // Wraps the texture in a preview override with no cosmetics and a bare skin, so the cape is
    // the only thing added to the body.
    val source = remember(texture) {
        texture?.let {
            PlayerPreviewSource.Override(
                equipment = CosmeticEquipment(),
                capeTextureOverride = it,
                skin = bareSkin()
            )
        }
    }
    // An empty Box with the same modifier keeps the slot's size while no texture is available.
    if (source == null) { Box(modifier); return }
    // The cape is drawn standing still at a fixed zoom and yaw. Each preview is cached under the
    // cape's texture hash.
    PlayerPreview(
        modifier = modifier,
        source = source,
        animate = false,
        showHeldItem = false,
        manualZoom = 0.68f,
        yaw = 22.9f,
        cacheKey = cape.textureHash,
        capeOnly = true,
    )
}

/** The Marketplace bundle offer for a panel: the featured bundle's items when there is one,
 *  otherwise up to two unowned, non-emote items. */
private fun bundleOffer(items: List<CosmeticUiItem>, live: FeaturedBundle?): BundleOffer {
    // Emotes are left out of the fallback offer, but the live-bundle branch can still list emotes,
    // because it matches against live.emotes too.
    val unowned = items.filter { !it.owned && it.type != CosmeticType.Emote }
    return if (live != null) {
        // Only the live branch sets info, so price data exists only for a featured bundle. The
        // rows are the unowned catalog items whose variants appear in the bundle, at most two.
        BundleOffer("Bundle", live.info.name, live.info.description, live.info,
            bundleOfferWithin(items, live.cosmetics + live.emotes))
    } else {
        // Example: if items contains an unowned hat, an unowned emote and an unowned cape, the
        // offer lists the hat and the cape.
        BundleOffer("Marketplace", "Not in your collection yet", null, null, unowned.take(2))
    }
}

@Composable
fun SeasonalBundlePanel(
    items: List<CosmeticUiItem>,
    onMarketplace: () -> Unit,
    modifier: Modifier,
) {
    // The featured bundle is fetched asynchronously and stays null until it arrives.
    val live by produceState<FeaturedBundle?>(null) { value = BundleCatalog.featured() }
    // The offer is rebuilt when items or live change. It starts as the Marketplace fallback and
    // switches to the bundle once featured() returns.
    val offer = remember(items, live) { bundleOffer(items, live) }
    val secondary = OneConfigTheme.current.textColorSecondary

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                offer.label,
                color = secondary,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    offer.name,
                    style = OneConfigTheme.current.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The PriceLabel appears only for a live bundle, because the fallback offer has a
                // null info.
                offer.info?.let { PriceLabel(it.basePrice, it.finalPrice, it.discounted) }
            }
            offer.description?.let {
                Text(
                    it,
                    color = secondary,
                    style = OneConfigTheme.current.typography.small,
                )
            }
        }

        // The number of rows follows offer.rows, which holds zero to two items. If it is empty,
        // only the header and the button are shown.
        offer.rows.forEach { item ->
            BundleRow(
                item,
                Modifier
                    .fillMaxWidth()
                    .height(BundleRowHeight),
            )
        }

        TextButton(
            "Open Marketplace",
            onMarketplace,
            Modifier.fillMaxWidth(),
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}

// Draws one bundle entry with its art, name and collection.
@Composable
private fun BundleRow(item: CosmeticUiItem, modifier: Modifier) {
    val theme = OneConfigTheme.current
    Row(
        modifier = modifier.themedSurface(
            kind = SurfaceKind.Card,
            shape = OneConfigTheme.shape(12.dp),
            shadow = false,
        ).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fillMaxHeight with an aspect ratio of 1 makes the art box a square as tall as the row's
        // inner height.
        Box(
            modifier = Modifier.fillMaxHeight().aspectRatio(1f).themedSurface(
                kind = SurfaceKind.Field,
                shape = OneConfigTheme.shape(5.dp),
                shadow = false,
            ),
        ) {
            // A bundle row always shows its item's first variant, not the one the player has
            // equipped.
            CosmeticArt(
                item = item,
                variantId = item.variants.firstOrNull()?.id,
                modifier = Modifier.fillMaxSize().padding(6.dp),
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.name,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                item.collection,
                color = theme.textColorSecondary,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

// Shows a title, a short note about capes and a button that turns on online services.
@Composable
internal fun CapesOnlyPanel(
    onTurnOn: () -> Unit,
    modifier: Modifier,
) {
    // Shown in place of the offline panels: a title, an explanation and a button that calls
    // onTurnOn.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelTitle("Minecraft capes only")
        Text(
            "Cosmetics and outfits need online services. Your Minecraft capes still work.",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.body,
        )
        TextButton("Turn on online services", modifier = Modifier.fillMaxWidth(), style = ControlStyle.Primary, size = ControlSize.Large, onClick = onTurnOn)
    }
}

@Composable
fun OutfitPanel(onStatus: (String) -> Unit, modifier: Modifier) {
    // The same onStatus callback goes to the switcher and to the save action, so both report their
    // messages through one channel.
    androidx.compose.foundation.layout.Row(
        modifier = modifier.card(14.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            OutfitSwitcher(onStatus)
        }
        // Saves the current look as a new outfit; createOutfitFromCurrent reports its result
        // through onStatus.
        TextButton("Save this look", onClick = { createOutfitFromCurrent(onStatus) }, modifier = Modifier, size = ControlSize.Large)
    }
}

private fun railGroupsSlot(
    items: List<CosmeticUiItem>,
    capes: List<MojangCape>,
    type: CosmeticType,
): RailSlot {
    // If several equipped items share a type, the first one in the list fills the slot.
    val item = items.firstOrNull { it.type == type && it.equipped }
    // Only the Cape slot looks at Mojang capes, and it takes the first one marked active.
    val cape = if (type == CosmeticType.Cape) capes.firstOrNull { it.active } else null
    return RailSlot(type, item, cape)
}

/**
 * Offline, Cape is the only slot type allowed, so railGroups then returns a single Main group
 * holding just the Cape slot.
 */
private fun railGroupsAllowed(online: Boolean, type: CosmeticType): Boolean =
    online || type == CosmeticType.Cape

// Moves the active slot by delta along the rail, tells the wardrobe about it and gives the
// new row focus. With no active slot, stepping forward starts at the first row, stepping
// back at the last one.
private fun equippedRailStep(
    slots: List<RailSlot>,
    onSelect: (CosmeticType) -> Unit,
    scope: CoroutineScope,
    activeType: CosmeticType?,
    requesters: List<FocusRequester>,
    delta: Int,
): Boolean {
    // An empty rail returns false, which leaves the key event unconsumed.
    if (slots.isEmpty()) return false
    val current = slots.indexOfFirst { it.type == activeType }
    // Example: with 11 slots and no active one, Down selects index 0 and Up selects index 10.
    val next = if (current < 0) {
        if (delta > 0) 0 else slots.lastIndex
    } else {
        (current + delta).coerceIn(0, slots.lastIndex)
    }
    // At an end, next equals current, so onSelect is skipped, but focus is still requested and the
    // key is still consumed.
    if (next != current) onSelect(slots[next].type)
    // The focus request runs in a coroutine so it can wait for frames without blocking the key
    // handler.
    scope.launch {
        // wait two frames so the row is laid out before it is asked to take focus
        withFrameNanos { }
        withFrameNanos { }
        // requesters must line up index for index with slots. runCatching swallows a failed
        // request, for example when the row is not attached yet.
        runCatching { requesters[next].requestFocus() }
    }
    // Returning true consumes the arrow key, so an ancestor does not also scroll on it.
    return true
}

// Unowned items that have at least one variant among ids, at most two of them.
private fun bundleOfferWithin(items: List<CosmeticUiItem>, ids: Collection<Int>): List<CosmeticUiItem> =
    items.filter { item -> !item.owned && item.variants.any { it.id in ids } }.take(2)

// Page content of the equipped rail: one section per group, one focusable row per slot.
// Requesters are handed out in slot order across all groups.
@Composable
private fun ColumnScope.EquippedRailGroups(
    groups: List<RailGroup>,
    requesters: List<FocusRequester>,
    activeType: CosmeticType?,
    onSelect: (CosmeticType) -> Unit,
) {
    // This counter runs across all groups, so the n-th row rendered takes requesters[n]. This
    // matches the order of groups.flatMap in EquippedRail.
    var index = 0
    groups.forEachIndexed { groupIndex, group ->
        PanelSection(group.title, divider = groupIndex > 0) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (slot in group.slots) {
                    // This throws if requesters is shorter than the total slot count, so the list
                    // has to be built from the same groups.
                    val requester = requesters[index++]
                    SlotRow(
                        slot,
                        slot.type == activeType,
                        requester,
                        remember(onSelect, slot) { { onSelect(slot.type) } },
                    )
                }
            }
        }
    }
}

@Composable
internal fun EquippedRail(
    groups: List<RailGroup>,
    title: String,
    activeType: CosmeticType?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelect: (CosmeticType) -> Unit,
    modifier: Modifier,
) {
    // Flattening follows the group order and then the slot order, the same order
    // EquippedRailGroups uses when rendering.
    val slots = remember(groups) { groups.flatMap { it.slots } }
    // A new requester list is made only when the slot count changes. A regrouping that keeps the
    // same count reuses the existing requesters by index.
    val requesters = remember(slots.size) { List(slots.size) { FocusRequester() } }
    val scope = rememberCoroutineScope()

    Column(modifier = modifier.panel()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(RailHeaderHeight).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlineIconButton("left-arrow", onClick = onBack)
            Text(
                title,
                Modifier.weight(1f),
                style = OneConfigTheme.current.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            IconButton("refresh", "Refresh", onRefresh)
        }
        // Up/down arrows move the selection through the rail's slots.
        val keyHandler: (KeyEvent) -> Boolean = remember(slots, activeType, onSelect, scope, requesters) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) false else when (event.key) {
                    Key.DirectionDown -> equippedRailStep(slots, onSelect, scope, activeType, requesters, 1)
                    Key.DirectionUp -> equippedRailStep(slots, onSelect, scope, activeType, requesters, -1)
                    else -> false
                }
            }
        }
        // onPreviewKeyEvent lets this column see the arrow keys before its focused child rows do.
        PanelPageColumn(modifier = Modifier.weight(1f).onPreviewKeyEvent(keyHandler)) {
            EquippedRailGroups(groups, requesters, activeType, onSelect)
        }
    }
}
