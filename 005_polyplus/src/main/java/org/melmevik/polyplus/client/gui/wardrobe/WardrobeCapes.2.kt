/*
 * Builds the cape page of the wardrobe: CapesPage filters the owned capes, folds them with the
 * Mojang cape state, online flag and local mod cape presence into entries through capeEntries,
 * then passes them and every callback to capesPageContent. The two remember helpers poll cape
 * resolution in endless produceState loops, which stop when they leave composition or one of their
 * keys changes.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

@Composable
fun CapesPage(
    items: List<CosmeticUiItem>,
    online: Boolean,
    selection: WardrobeSelection?,
    variantPicks: Map<CosmeticGroupKey, Int>,
    status: String?,
    modifier: Modifier,
    onConsent: () -> Unit,
    onEquip: (CosmeticUiItem) -> Unit,
    onSelectItem: (CosmeticUiItem) -> Unit,
    onSelectVariant: (CosmeticGroupKey, Int) -> Unit,
    onSelectMojang: (MojangCape) -> Unit,
    onStatus: (String) -> Unit,
) {
    val mojang = MojangCapeService.state
    val order = CapeOrder.revision
    // whether a local mod cape for the "other" provider is present
    val otherCape = rememberLocalModCape(CapeProvider.OTHER) != null

    // Entries are rebuilt only when one of these five keys changes; selection, variant picks and
    // status reach capesPageContent directly.
    val entries = remember(items, mojang, order, online, otherCape) {
        val owned = items
            .filter { it.type == CosmeticType.Cape && it.owned }
        // The first owned cape that is equipped gives the equipped name, and it is null when none
        // is equipped.
        capeEntries(
            polyPlus = owned.map<CosmeticUiItem, WardrobeEntry> { WardrobeEntry.Owned(it) },
            polyPlusEmpty = "You don't own any PolyPlus capes yet.",
            polyPlusCape = owned.firstOrNull { it.equipped }?.let { capeName(it) },
            mojangState = mojang,
            matches = capesPageFilter,
            online = online,
            otherCape = otherCape,
        )
    }
    // Passing this hands the BoxWithConstraints scope on, so capesPageContent can read the
    // available size.
    BoxWithConstraints(modifier = modifier) {
        capesPageContent(
            entries, selection, variantPicks,
            onEquip, onSelectItem, onSelectVariant, onSelectMojang,
            onStatus, onConsent, status, this,
        )
    }
}
