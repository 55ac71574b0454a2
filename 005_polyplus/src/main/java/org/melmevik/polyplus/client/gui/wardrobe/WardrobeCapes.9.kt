/*
 * Supplies the capes page of the wardrobe with a bordered note row and with private helpers that
 * the page can pass as callbacks or use to read state. The value helpers and extension properties
 * only read or write the `value` of the `State` or `MutableState` they receive, so the state stays
 * with the caller. Most callbacks are constants that accept everything, return nothing or do
 * nothing. Only the Mojang select callback does work: it reports the chosen cape and then toggles
 * it.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.minecraft.class_2960
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

@Composable
fun CapeSectionNote(text: String) {
    // The same shape is used for `clip` and `border`, so the outline follows the clipped corners.
    val shape = PolyTheme.shape(16.dp)
    // The box has a fixed 57dp height, so long text is not given more rows; `CenterStart` keeps a
    // single line vertically centred against the left padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(57.dp)
            .clip(shape)
            .border(1.dp, PolyTheme.current.borderColor, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = PolyTheme.current.textColorSecondary,
            style = PolyTheme.current.typography.small,
        )
    }
}
/**
 * When this is called during composition, reading `State.value` subscribes the caller to
 * recomposition when the winner changes.
 */
private fun rememberLocalCapeWinnerValue(winnerDelegate: State<CapeProvider>): CapeProvider = winnerDelegate.value
private fun rememberModCapeNameValue(nameDelegate: State<String>): String = nameDelegate.value
private fun rememberLocalModCapeValue(textureDelegate: State<class_2960>): class_2960 = textureDelegate.value
private inline var MutableState<Boolean>.capeSummaryOrdering: Boolean
    get() = value
    private set(value) {
        this.value = value
    }
private inline var MutableState<List<CapeProvider>>.capeOrderSheetDragged: List<CapeProvider>
    get() = value
    private set(value) {
        this.value = value
    }
private inline val State<List<CapeProvider>>.capeOrderSheetCurrentRows: List<CapeProvider>
    get() = value
/**
 * Every string passes this filter, so nothing is hidden.
 */
private val capesPageFilter: (String) -> Boolean = { true }
/**
 * Every item gets a `null` badge.
 */
private val capesPageBadge: (CosmeticUiItem) -> Int? = { null }
private val capesPageStoreClick: (CosmeticStoreInfo) -> Unit = {}
private val capesPageSectionCount: (Int, Int) -> Unit = { _, _ -> }
private val capesPageVariantOpen: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit = { _, _ -> }
private val capesPageVariantSelect: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit = { _, _ -> }
/**
 * The caller's handler runs first, and `toggleMojangCape` runs after it, reporting through
 * `onStatus`.
 */
private fun capesPageMojangSelect(
    onSelectMojang: (MojangCape) -> Unit,
    onStatus: (String) -> Unit,
): (MojangCape) -> Unit = { cape ->
    onSelectMojang(cape)
    toggleMojangCape(cape, onStatus)
}
/**
 * The bundle, section, outfit and skin callbacks below ignore their argument.
 */
private val capesPageBundleOpen: (BundleInfo) -> Unit = {}
private val capesPageBundleClose: (BundleInfo) -> Unit = {}
private val capesPageSectionSelect: (WardrobeSection) -> Unit = {}
private val capesPageOutfitSelect: (OutfitInfo) -> Unit = {}
private val capesPageSkinSelect: (PlayerSkinInfo) -> Unit = {}
