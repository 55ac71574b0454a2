/*
 * Shows the cape wardrobe page: it picks a grid column count from the available width and passes
 * the cape entries, the current selection and the callbacks to WardrobeGrid. Positions this page
 * does not use get empty collections or no-op lambdas. An optional status badge is shown under the
 * grid.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Badge
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private val CAPE_CARD_MIN_WIDTH_10 = 140.dp

private val CAPE_CARD_GAP_10 = 10.dp

@Composable
fun CapesPage(
    entries: List<CosmeticUiItem>,
    selection: WardrobeSelection,
    variantPicks: Map<CosmeticStoreInfo, CosmeticVariantUi>,
    onEquip: (CosmeticStoreInfo) -> Unit,
    onSelectItem: (CosmeticUiItem) -> Unit,
    onSelectVariant: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onSelectMojang: (MojangCape?) -> Unit,
    onStatus: (String?) -> Unit,
    onConsent: () -> Unit,
    modifier: Modifier = Modifier,
    status: String? = null,
) {
    // Adding one gap to the numerator accounts for n cards needing only n−1 gaps. For example, if
    // maxWidth minus inset is 440dp, then (440 + 10) / (140 + 10) = 3 columns. A result of 1 or 0
    // is raised to 2.
    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(start = CustomizeKit.inset, bottom = CustomizeKit.inset)) {
        // As many cards as fit in the available width, but never fewer than two columns
        val columns = maxOf(
            2,
            ((maxWidth - CustomizeKit.inset + CAPE_CARD_GAP_10) / (CAPE_CARD_MIN_WIDTH_10 + CAPE_CARD_GAP_10)).toInt()
        )

        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The grid state is remembered, so the scroll position survives recomposition.
            val gridState = rememberLazyGridState()

            val busy = MojangCapeService.busy

            // The grid gets the weight(1f) slot, so it takes the height left over after the status
            // badge.
            WardrobeGrid(
                entries,
                gridState,
                emptySet(),
                emptySet(),
                selection,
                variantPicks,
                emptyMap(),
                busy,
                Modifier.fillMaxWidth().weight(1f),
                { null },
                onEquip,
                onSelectItem,
                onSelectItem,
                onSelectVariant,
                {},
                { _, _ -> },
                { _, _ -> },
                { _, _ -> },
                { mojang ->
                    onSelectMojang(mojang)
                    // The status is cleared after this Mojang selection path, while the next
                    // argument forwards onSelectMojang without clearing it.
                    onStatus(null)
                },
                onSelectMojang,
                {},
                {},
                {},
                {},
                {},
                onStatus,
                columns,
                onConsent,
                endPadding = CustomizeKit.inset,
            )

            // The badge exists only while status is non-null, so the grid takes the full height
            // when there is no status.
            if (status != null) {
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .padding(end = CustomizeKit.inset)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Badge(status, highlight = true)
                }
            }
        }
    }
}
