package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeEntry
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSelection
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeSort
import org.melmevik.polyplus.client.gui.wardrobe.cartName
import org.melmevik.polyplus.client.gui.wardrobe.cosmeticCartKey
import org.melmevik.polyplus.client.gui.wardrobe.fullyOwned
import org.melmevik.polyplus.client.gui.wardrobe.selectedStoreVariant
import org.melmevik.polyplus.client.gui.wardrobe.sortedFor
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * State for the marketplace screen.
 * We keep one observable snapshot here and keep most update logic in one spot.
 * The Compose UI can then read state cleanly while async work stays outside the
 * composables.
 */
class MarketplaceState {
    /** All items + featured bundle fetch state. */
    var phase by mutableStateOf(
        if (MarketplaceCatalog.items != null) MarketPhase.Ready else MarketPhase.Loading,
    )
        private set

    /** Full marketplace item list. */
    var items by mutableStateOf(MarketplaceCatalog.items ?: emptyList())
        private set

    /** IDs the signed-in player owns. */
    var ownedIds by mutableStateOf(CosmeticCatalog.ownedIds())
        private set

    /** Current worn look. */
    var look by mutableStateOf(CosmeticCatalog.localEquipped().equipped)
        private set

    /** Featured bundle card data. */
    var bundle by mutableStateOf(MarketplaceCatalog.bundle)
        private set

    /** Which cosmetic type the avatar is facing. */
    var facing by mutableStateOf<CosmeticType?>(null)
        private set

    /** Current right-panel selection. */
    var selection by mutableStateOf<WardrobeSelection?>(null)
        private set

    /** Search box text. */
    var query by mutableStateOf("")

    /** Selected custom tag filter. */
    var theme by mutableStateOf<String?>(null)

    /** Ownership filter. */
    var ownership by mutableStateOf(OwnershipFilter.All)

    /** Sort mode. */
    var sort by mutableStateOf(WardrobeSort.Popular)

    /** Short marketplace-only notice, like checkout opening or purchase results. */
    var notice by mutableStateOf<String?>(null)

    /** Checkout drawer visibility. */
    var showCart by mutableStateOf(false)

    init {
        pruneOwned()
    }

    /** Set when checkout is opened. */
    internal var checkoutPending = false

    /** Per-item variant choices. */
    val variantPicks: SnapshotStateMap<Int, Int> = mutableStateMapOf()

    /** Browsing try-on layer, across all equipped slots. */
    val fitting: SnapshotStateMap<BodySlot, MarketPiece> = mutableStateMapOf()

    /** Shared checkout list. */
    val cart: SnapshotStateList<CartEntry> get() = MarketplaceCart.entries

    /** How many advanced filters are currently active. */
    val activeFilters get() = listOf(theme != null, ownership != OwnershipFilter.All, sort != WardrobeSort.Popular).count { it }

    /** The current selection, if it is a store item. */
    val selectedItem: CosmeticStoreInfo?
        get() = (selection as? WardrobeSelection.Shop)?.infoId?.let { id ->
            items.find { it.id == id }
        }

    /** The current bundle selection, if the featured bundle is open. */
    val selectedBundle: MarketBundle?
        get() {
            val current = bundle ?: return null
            if (selection != WardrobeSelection.Bundle(current.info.id)) return null
            return current
        }

    /** True if search or non-theme filters are active. */
    val narrowed: Boolean
        get() = theme != null || ownership != OwnershipFilter.All || query.isNotBlank()

    /** Sorted sections for the left column. */
    val entries: List<WardrobeEntry> by derivedStateOf {
        val shown = visible()
        buildList {
            // Featured row stays first, then normal sections follow.
            if (!narrowed && items.isNotEmpty()) {
                add(WardrobeEntry.Divider("New", anchor = true))
                bundle?.let { add(WardrobeEntry.Bundle(it.info)) }
                addAll(
                    items.sortedFor(WardrobeSort.Newest).take(if (bundle != null) 3 else 4)
                        .map { WardrobeEntry.Shop(it, "new") },
                )
            }
            CosmeticType.entries.forEach { s ->
                val rows = shown.filter { it.type == s }
                if (rows.isNotEmpty()) {
                    add(WardrobeEntry.Divider(s.pluralName, anchor = true))
                    addAll(rows.map { WardrobeEntry.Shop(it, s.serializedName) })
                }
            }
        }
    }

    /** Theme dropdown options, ranked by how many live items use each one. */
    fun themes(): List<String> = items.asSequence()
        .flatMap { it.tags.custom.asSequence() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .map { it.key }

    /**
     * Fetches all items and the featured bundle, and keeps the previous catalog snapshot on failure.
     */
    suspend fun load() {
        val fresh = MarketplaceCatalog.items != null
        if (!fresh) phase = MarketPhase.Loading
        val all = fetchItems()
        if (all == null) {
            if (!fresh) phase = MarketPhase.Failed
            return
        }
        val featured = liveBundle(all)

        // Update cache and UI state together.
        MarketplaceCatalog.items = all
        MarketplaceCatalog.bundle = featured
        items = all
        bundle = featured

        syncPlayer()
        phase = MarketPhase.Ready
    }

    private suspend fun fetchItems(): List<CosmeticStoreInfo>? {
        val byId = LinkedHashMap<Int, CosmeticStoreInfo>()

        var page = 1
        while (true) {
            val result = CosmeticStore.search(
                page = page,
                pageSize = 100,
                sort = CosmeticStore.Sort.Popularity,
            ).getOrNull() ?: return null

            result.results.asSequence()
                .filter { it.type != CosmeticType.Unknown }
                .forEach { byId.putIfAbsent(it.id, it) }

            if (page++ >= result.pagination.totalPages || page > 10)
                return byId.values.toList()
        }
    }

    /**
     * Builds MarketBundle from current service data.
     */
    private suspend fun liveBundle(items: List<CosmeticStoreInfo>): MarketBundle? {
        val featured = BundleCatalog.featured() ?: return null

        return MarketBundle(
            featured.info,
            "Bundle",
            (featured.cosmetics + featured.emotes).mapNotNull { id ->
                items.find { item -> item.variantList.any { it.id == id } }
                    ?.let { MarketPiece(it, id) }
            },
        )
    }

    /** Pulls in account state changes without reloading item list. */
    fun syncPlayer() {
        val owned = CosmeticCatalog.ownedIds()
        if (owned != ownedIds) ownedIds = owned
        pruneOwned()
        val worn = CosmeticCatalog.localEquipped().equipped
        if (worn != look) look = worn
    }

    /**
     * Removes cart rows for variants that are now owned.
     */
    private fun pruneOwned() {
        val bought = ownedIds.mapTo(HashSet(), ::cosmeticCartKey)
        if (cart.any { it.key in bought }) cart.removeAll { it.key in bought }
    }

    private fun visible(): List<CosmeticStoreInfo> {
        val query = query.trim()
        val theme = theme
        val matched = items.filter { info ->
            val owned = info.fullyOwned(ownedIds)
            (theme == null || theme in info.tags.custom) &&
                (query.isEmpty() || matches(info, query)) &&
                when (ownership) {
                    OwnershipFilter.All -> true
                    OwnershipFilter.Available -> !owned
                    OwnershipFilter.Owned -> owned
                }
        }
        return matched.sortedFor(sort)
    }

    /** Basic text search across item name, type, and tags. */
    private fun matches(info: CosmeticStoreInfo, query: String): Boolean =
        info.name.contains(query, ignoreCase = true) ||
            info.type.searchTerms.any { it.contains(query, ignoreCase = true) } ||
            info.tags.all.any { it.contains(query, ignoreCase = true) }

    fun clearFilters() {
        theme = null
        ownership = OwnershipFilter.All
        sort = WardrobeSort.Popular
    }

    fun clearSearch() {
        query = ""
        clearFilters()
    }

    fun variant(info: CosmeticStoreInfo): CosmeticVariantUi =
        selectedStoreVariant(info, variantPicks, ownedIds)

    /** The canonical select path — opens [info] and puts it on the avatar. */
    fun select(info: CosmeticStoreInfo) {
        notice = null
        showCart = false
        selection = WardrobeSelection.Shop(info.id)
        fitting.clear()
        fit(info, variant(info).id) // shown in the avatar
    }

    /**
     * Selects the featured bundle and fits its non-emote pieces on the avatar.
     */
    fun selectBundle(target: BundleInfo) {
        val current = bundle?.takeIf { it.info.id == target.id } ?: return
        notice = null
        showCart = false
        selection = WardrobeSelection.Bundle(target.id)
        fitting.clear()
        current.pieces
            .filter { it.info.type != CosmeticType.Emote }
            .forEach { fit(it.info, it.variantId) }
    }

    /**
     * Records the variant pick and fits it on the avatar when its item is the current selection.
     */
    fun pickVariant(infoId: Int, variantId: Int) {
        variantPicks[infoId] = variantId
        selectedItem?.takeIf { it.id == infoId }
            ?.let { fit(it, variantId) }
    }

    private fun fit(info: CosmeticStoreInfo, variantId: Int) {
        facing = info.type
        info.type.defaultSlot()?.let { fitting[it] = MarketPiece(info, variantId) }
    }

    fun inCart(variantId: Int): Boolean =
        cart.any { it.key == cosmeticCartKey(variantId) }

    /** Adds a variant into the shared checkout list. */
    fun addToCart(info: CosmeticStoreInfo, variant: CosmeticVariantUi) {
        if (inCart(variant.id)) return
        val name = info.cartName(variant)
        PolyPlusClient.SCOPE.launch { addToCartRequest(variant, this@MarketplaceState, name, info) }
    }

    fun buy(info: CosmeticStoreInfo, variant: CosmeticVariantUi) {
        val name = info.cartName(variant)
        val priceCents = ((info.finalPrice ?: 5f) * 100).toInt().coerceAtLeast(100)
        if (NexGemsService.hasEnough(priceCents)) {
            NexGemsService.deduct(priceCents)
            NexGemsService.unlock(variant.id)
            notice = "Purchased $name for $priceCents NexGems! Equipped in Wardrobe."
        } else {
            NexGemsService.openModal(priceCents, name)
        }
    }

    fun buyBundle(target: BundleInfo) {
        val priceCents = 1000
        if (NexGemsService.hasEnough(priceCents)) {
            NexGemsService.deduct(priceCents)
            notice = "Purchased ${target.name} for $priceCents NexGems!"
        } else {
            NexGemsService.openModal(priceCents, target.name)
        }
    }

    fun checkout() {
        // Final sync before price summing, so stale local cart rows cannot charge for owned items.
        syncPlayer()
        val total = cart.sumOf { ((it.finalPrice ?: 5f) * 100).toInt() }.coerceAtLeast(100)
        if (NexGemsService.hasEnough(total)) {
            NexGemsService.deduct(total)
            cart.forEach {
                val cid = it.key.substringAfter("cosmetic:").toIntOrNull()
                if (cid != null) NexGemsService.unlock(cid)
            }
            val count = cart.size
            cart.clear()
            notice = "Purchased $count item${if (count == 1) "" else "s"} for $total NexGems!"
        } else {
            NexGemsService.openModal(total, "Cart items")
        }
    }

    private fun openCheckout(productIds: List<String>) {
        checkoutPending = true
        notice = "Opening checkout..."
        PolyPlusClient.SCOPE.launch { openCheckoutRequest(productIds, this@MarketplaceState) }
    }
}
