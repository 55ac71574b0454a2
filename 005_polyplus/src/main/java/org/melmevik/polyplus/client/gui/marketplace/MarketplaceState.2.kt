/*
 * Holds the marketplace screen's state as Compose snapshot state, seeded from the cached
 * MarketplaceCatalog and CosmeticCatalog so a reopened screen can start Ready at once. load
 * fetches the store pages and the featured bundle, writes them to both the shared catalog and this
 * object, and then syncPlayer refreshes owned ids, look and locker. The derived entries list
 * rebuilds whenever items, bundle, query or filters change. Selection methods fill the fitting map
 * and previewEmote. Cart, purchase and equip actions block re-entry with pending flags, launch
 * their work on PolyPlusClient.SCOPE and report progress through notice.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.gui.preview.PreviewEmote
import org.melmevik.polyplus.client.gui.preview.PreviewEmotes
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeEntry
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSort
import org.melmevik.polyplus.client.gui.wardrobe.cosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.ownerOf
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.gui.wardrobe.cartName
import org.melmevik.polyplus.client.gui.wardrobe.cosmeticCartKey
import org.melmevik.polyplus.client.gui.wardrobe.fullyOwned
import org.melmevik.polyplus.client.gui.wardrobe.selectedStoreVariant
import org.melmevik.polyplus.client.gui.wardrobe.sortedFor
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

internal class MarketplaceState {
    /**
     * starts Ready only when an earlier load left items in MarketplaceCatalog, otherwise Loading
     * until load finishes
     */
    var phase by mutableStateOf(if (MarketplaceCatalog.items != null) MarketPhase.Ready else MarketPhase.Loading)
        private set

    var items by mutableStateOf(MarketplaceCatalog.items ?: emptyList())
        private set
    var ownedIds by mutableStateOf(CosmeticCatalog.ownedIds())
        private set
    var look by mutableStateOf(CosmeticCatalog.localEquipped().equipped)
        private set
    var locker by mutableStateOf(cosmeticItems())
        private set
    var bundle by mutableStateOf(MarketplaceCatalog.bundle)
        private set
    var facing by mutableStateOf<CosmeticType?>(null)
        private set
    var selection by mutableStateOf<WardrobeSelection?>(null)
        private set
    var previewEmote by mutableStateOf<PreviewEmote?>(null)
        private set
    /**
     * plain field, not snapshot state, because it is only compared inside syncPlayer to detect a
     * change
     */
    private var emote: Int? = CosmeticCatalog.selectedEmoteId()

    var query by mutableStateOf("")
    var theme by mutableStateOf<String?>(null)
    var ownership by mutableStateOf(OwnershipFilter.All)
    var sort by mutableStateOf(WardrobeSort.Popular)

    var showCart by mutableStateOf(false)
    var showRedeem by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)

    /**
     * nothing in this class resets it; while true, buy, buyBundle and checkout do nothing
     */
    internal var checkoutPending = false
    /**
     * set in toggleEquip and cleared by its done callback, so only one equip or unequip runs at a
     * time
     */
    private var equipPending = false

    /**
     * maps a store item id to the variant id picked for it; variant() reads it, pickVariant and
     * buy write it
     */
    val variantPicks = mutableStateMapOf<Int, Int>()
    /**
     * a getter onto MarketplaceCart.entries, so every MarketplaceState reads and edits the same
     * list
     */
    val cart: SnapshotStateList<CartEntry> get() = MarketplaceCart.entries

    /**
     * one piece per body slot, so fitting another cosmetic into a taken slot replaces the one
     * already there
     */
    val fitting = mutableStateMapOf<BodySlot, MarketPiece>()

    init {
        // drops lines for anything bought since the cart was filled, before the first read of this
        // state
        pruneOwned()
    }

    /**
     * derivedStateOf tracks every snapshot value read here and inside visible(), such as items,
     * bundle, query, theme, ownership, sort and ownedIds, and recomputes when any of them changes
     */
    val entries by derivedStateOf {
        buildList {
            val filtered = visible()
            // the New strip shows only when nothing narrows the list, and sort alone doesn't
            // count; with a bundle it holds the bundle tile plus the 3 newest items, without one
            // the 4 newest, so four tiles either way
            if (!narrowed && items.isNotEmpty()) {
                val newTile = bundle
                add(WardrobeEntry.Divider("New", true))
                if (newTile != null) add(WardrobeEntry.Bundle(newTile.info))
                addAll(shopEntries(sortedFor(items, WardrobeSort.Newest).take(if (newTile != null) 3 else 4), "new"))
            }
            // groups follow the declaration order of CosmeticType, and a type with no visible
            // items gets no divider
            for (type in CosmeticType.entries) {
                val shown = filtered.filter { it.type == type }
                if (shown.isEmpty()) continue
                add(WardrobeEntry.Divider(type.pluralName, true))
                addAll(shopEntries(shown, type.serializedName))
            }
        }
    }

    /**
     * counts every custom tag across all items, most frequent first; tags [a, b] and [a] give a
     * (2) then b (1)
     */
    fun themes(): List<String> =
        items.flatMap { it.tags.custom }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { it.key }

    val activeFilters: Int
        get() = listOf(theme != null, ownership != OwnershipFilter.All, sort != WardrobeSort.Popular).count { it }

    val selectedItem: CosmeticStoreInfo?
        get() = (selection as? WardrobeSelection.Shop)?.let { selected -> items.firstOrNull { it.id == selected.infoId } }

    val selectedBundle: MarketBundle?
        get() = bundle?.takeIf { selection == WardrobeSelection.Bundle(it.info.id) }

    val narrowed: Boolean
        get() = theme != null || ownership != OwnershipFilter.All || query.isNotBlank()

    private fun shopEntries(shown: List<CosmeticStoreInfo>, group: String) =
        shown.map { WardrobeEntry.Shop(it, group) }

    /**
     * with cached items the phase stays Ready while refetching, and a failure keeps the old items
     * without notice; only a first load can end in Failed
     */
    suspend fun load() {
        val cached = MarketplaceCatalog.items != null
        if (!cached) phase = MarketPhase.Loading
        val fetched = fetchItems()
        if (fetched == null) {
            if (!cached) phase = MarketPhase.Failed
            return
        }
        val live = liveBundle(fetched)
        // the shared catalog is written too, so a MarketplaceState built later starts from these
        // results
        MarketplaceCatalog.items = fetched
        MarketplaceCatalog.bundle = live
        items = fetched
        bundle = live
        syncPlayer()
        phase = MarketPhase.Ready
    }

    private suspend fun fetchItems(): List<CosmeticStoreInfo>? {
        // keyed by id with putIfAbsent, so an item seen on two pages keeps its first copy and the
        // popularity order holds
        val fetched = LinkedHashMap<Int, CosmeticStoreInfo>()
        var page = 1
        while (true) {
            // one failed page fails the whole fetch, and pages already read are discarded
            val response = CosmeticStore.search(page, 100, sort = CosmeticStore.Sort.Popularity).getOrNull() ?: return null
            response.results
                .filter { it.type != CosmeticType.Unknown }
                .forEach { fetched.putIfAbsent(it.id, it) }
            // stops after the last page or after page 10, at most 1000 results; with totalPages 3,
            // pages 1 to 3 are read, then page becomes 4 and the loop breaks
            page++
            if (page > response.pagination.totalPages || page > 10) break
        }
        return fetched.values.toList()
    }

    private suspend fun liveBundle(items: List<CosmeticStoreInfo>): MarketBundle? {
        // with no featured bundle there is no bundle tile
        val live = BundleCatalog.featured() ?: return null
        // each bundle id is a variant id, mapped to the fetched item owning that variant; ids with
        // no match are dropped, and cosmetics come before emotes
        val pieces = (live.cosmetics + live.emotes).mapNotNull { id ->
            items.firstOrNull { item -> item.variantList.any { it.id == id } }?.let { MarketPiece(it, id) }
        }
        return MarketBundle(live.info, "Bundle", pieces)
    }

    fun syncPlayer() {
        // only changed values are assigned, so readers of unchanged state aren't invalidated
        val freshOwned = CosmeticCatalog.ownedIds()
        val freshLook = CosmeticCatalog.localEquipped().equipped
        val freshEmote = CosmeticCatalog.selectedEmoteId()
        // computed before any assignment, since afterwards the fields would already equal the
        // fresh values
        val inventoryChanged = freshOwned != ownedIds || freshLook != look || freshEmote != emote
        if (freshOwned != ownedIds) ownedIds = freshOwned
        // runs after ownedIds updates, so lines just bought leave the cart
        pruneOwned()
        if (freshLook != look) look = freshLook
        emote = freshEmote
        // the locker rebuilds only when ownership, look or selected emote changed
        if (inventoryChanged) locker = cosmeticItems()
    }

    fun isWorn(info: CosmeticStoreInfo, variant: CosmeticVariantUi): Boolean {
        // true when the locker item owning this variant is equipped with any variant sharing this
        // variant's label
        val item = ownerOf(locker, variant.id) ?: return false
        return item.equipped && item.equippedCosmeticId in sameLabelIds(info, variant)
    }

    /**
     * a variant without variantName takes info.name as its label; for variants 5 "Red" and 7
     * "Red", variant 5 gives {5, 7}, and variant.id is always included
     */
    private fun sameLabelIds(info: CosmeticStoreInfo, variant: CosmeticVariantUi): Set<Int> = (
        info.variantList
            .filter { (it.variantName ?: info.name) == variant.name }
            .mapTo(HashSet()) { it.id }
        ) + variant.id

    fun toggleEquip(info: CosmeticStoreInfo, variant: CosmeticVariantUi) {
        if (equipPending) return
        // the pending flag isn't set on this path, so the player can simply retry
        val item = ownerOf(locker, variant.id) ?: run {
            notice = "${info.name} isn't in your locker yet. Try again in a moment."
            return
        }
        equipPending = true
        val worn = isWorn(info, variant)
        notice = if (worn) "Unequipping ${item.name}..." else "Equipping ${item.name}..."
        // re-syncs after the result so look and locker show the change
        val done: (String) -> Unit = { message ->
            equipPending = false
            notice = message
            syncPlayer()
        }
        if (worn) unequip(item, variant.id, done) else equip(item, variant.id, done)
    }

    // drops cart lines the player already owns
    private fun pruneOwned() {
        // maps owned ids to the cart key form; removeAll runs only on a match, so an unchanged
        // cart isn't written
        val bought = ownedIds.mapTo(HashSet(), ::cosmeticCartKey)
        if (cart.any { it.key in bought }) cart.removeAll { it.key in bought }
    }

    private fun visible(): List<CosmeticStoreInfo> {
        // a whitespace-only query matches everything, as narrowed uses isNotBlank
        val needle = query.trim()
        // theme, query and ownership must all pass before the chosen sort is applied
        return sortedFor(
            items.filter {
                val owned = fullyOwned(it, ownedIds)
                (theme == null || theme in it.tags.custom) &&
                    (needle.isEmpty() || matches(it, needle)) &&
                    when (ownership) {
                        OwnershipFilter.All -> true
                        OwnershipFilter.Available -> !owned
                        OwnershipFilter.Owned -> owned
                    }
            },
            sort,
        )
    }

    /**
     * case-insensitive substring match on the name, the type's search terms or any tag
     */
    private fun matches(info: CosmeticStoreInfo, needle: String): Boolean =
        info.name.contains(needle, ignoreCase = true) ||
            info.type.searchTerms.any { it.contains(needle, ignoreCase = true) } ||
            info.tags.all.any { it.contains(needle, ignoreCase = true) }

    /**
     * leaves the query alone; clearSearch clears both
     */
    fun clearFilters() {
        theme = null
        ownership = OwnershipFilter.All
        sort = WardrobeSort.Popular
    }

    fun clearSearch() {
        query = ""
        clearFilters()
    }

    fun variant(info: CosmeticStoreInfo): CosmeticVariantUi = selectedStoreVariant(info, variantPicks, ownedIds)

    /**
     * closes both panels and resets the preview, then fits only this item's current variant
     */
    fun select(info: CosmeticStoreInfo) {
        notice = null
        showCart = false
        showRedeem = false
        selection = WardrobeSelection.Shop(info.id)
        fitting.clear()
        previewEmote = null
        fit(info, variant(info).id)
    }

    fun selectBundle(target: BundleInfo) {
        // ignores a target that isn't the current bundle, such as one replaced by a reload
        val latest = bundle?.takeIf { it.info.id == target.id } ?: return
        notice = null
        showCart = false
        showRedeem = false
        selection = WardrobeSelection.Bundle(target.id)
        fitting.clear()
        previewEmote = null
        // pieces in the same slot replace earlier ones, and only the first emote piece plays
        latest.pieces
            .filter { it.info.type != CosmeticType.Emote }
            .forEach { fit(it.info, it.variantId) }
        latest.pieces.firstOrNull { it.info.type == CosmeticType.Emote }?.let {
            previewEmote = PreviewEmote(it.variantId, PreviewEmotes.nextPlay())
        }
    }

    /**
     * the pick is always stored, but the preview refits only when this item is the selected one
     */
    fun pickVariant(infoId: Int, variantId: Int) {
        variantPicks[infoId] = variantId
        selectedItem?.takeIf { it.id == infoId }?.let { fit(it, variantId, refit = true) }
    }

    // on refit, the slots this cosmetic already fills are cleared before it is placed again
    private fun fit(info: CosmeticStoreInfo, variantId: Int, refit: Boolean = false) {
        // facing is set even when no slot is found below
        facing = info.type
        if (info.type == CosmeticType.Emote) {
            previewEmote = PreviewEmote(variantId, PreviewEmotes.nextPlay())
            return
        }
        // uses the definition's preferred slot, else the type's default; with neither, nothing is
        // fitted
        val slot = CosmeticCatalog.getCosmeticDefinition(variantId)?.preferredSlot()
            ?: info.type.defaultSlot()
            ?: return
        // removes the slot an earlier variant filled, in case the new variant prefers a different
        // slot
        if (refit) fitting.filterValues { it.info.id == info.id }.keys.forEach { fitting.remove(it) }
        fitting[slot] = MarketPiece(info, variantId)
    }

    fun toggleCart() {
        // cart and redeem panels are mutually exclusive
        showCart = !showCart
        showRedeem = false
    }

    fun toggleRedeem() {
        showRedeem = !showRedeem
        showCart = false
    }

    /**
     * compares cart keys, not raw variant ids
     */
    fun inCart(variantId: Int): Boolean = cart.any { it.key == cosmeticCartKey(variantId) }

    fun addToCart(info: CosmeticStoreInfo, variant: CosmeticVariantUi) {
        if (inCart(variant.id)) return
        val fullName = cartName(info, variant)
        PolyPlusClient.SCOPE.launch { addToCartCoroutine(variant, this@MarketplaceState, fullName, info) }
    }

    /**
     * stores the pick so variant() returns this variant afterwards
     */
    fun buy(info: CosmeticStoreInfo, variant: CosmeticVariantUi) {
        if (checkoutPending) return
        val fullName = cartName(info, variant)
        variantPicks[info.id] = variant.id
        checkoutPending = true
        notice = "Opening checkout..."
        PolyPlusClient.SCOPE.launch { buyCoroutine(variant, this@MarketplaceState, fullName) }
    }

    fun buyBundle(target: BundleInfo) {
        val productId = target.storeProductId
        when {
            // a missing or blank storeProductId can't be bought; a pending checkout makes the call
            // a no-op
            productId.isNullOrBlank() -> notice = "${target.name} isn't purchasable yet."
            checkoutPending -> Unit
            else -> openCheckout(listOf(productId))
        }
    }

    fun checkout() {
        syncPlayer() // prunes owned lines from the cart before checking out
        // lines without a storeProductId are skipped, and if none remain a notice is shown instead
        val productIds = cart.mapNotNull { it.storeProductId }
        when {
            productIds.isEmpty() -> notice = "Nothing purchasable in your cart yet."
            checkoutPending -> Unit
            else -> openCheckout(productIds)
        }
    }

    private fun openCheckout(productIds: List<String>) {
        // the flag and notice are set before launching, so a second click sees the pending
        // checkout at once
        checkoutPending = true
        notice = "Opening checkout..."
        PolyPlusClient.SCOPE.launch { openCheckoutCoroutine(productIds, this@MarketplaceState) }
    }
}
