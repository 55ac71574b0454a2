/*
 * Builds the editable colour state for a wardrobe item from its representative ids. It resolves
 * the skin pieces and loads the first piece's palette off the main thread with capped retries. It
 * then combines the pieces and palette into a CustomColours value only when the palette has
 * customizable parts. While that value is shown, its slot handles and storefront client are
 * registered, and the client is cleared on disposal. launchHolding runs save work in the
 * background and always releases the colour save hold afterwards.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes
import org.melmevik.polyplus.client.cosmetics.colors.PaletteJobs
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun rememberCustomColours(
    representatives: List<Int>?,
    owned: Boolean
): CustomColours? {
    val slim = rememberLocalSkinSlim()
    val pieces = representatives?.let { skinPieces(it, slim) }
    // Work off the first skin piece.
    val representative = pieces?.firstOrNull()
    // Keying the palette load on the install count retries it once an install finishes.
    val installed = CosmeticAssetCache.installs
    val cosmetic = representative?.let { CosmeticCatalog.getCosmeticDefinition(it) }
    val revision = cosmetic?.let { CosmeticRevision.of(it) }
    val variant = cosmetic?.variantKey
    // Seeded with the cached palette so it shows from the first frame.
    val paletteState = remember(
        representative,
        revision
    ) { mutableStateOf(representative?.let(CosmeticPalettes::cached)) }
    // The effect restarts whenever a key changes, but it only loads while the palette is still
    // null, so a new install count triggers another load only if nothing has loaded yet.
    LaunchedEffect(
        representative,
        revision,
        owned,
        installed
    ) {
        // Loads the palette off the main thread, retrying with a growing delay until it loads or is settled.
        if (owned && representative != null && paletteState.value == null) {
            var delayMs = PALETTE_RETRY_MS
            repeat(PALETTE_ATTEMPTS) { attempt ->
                val loaded = withContext(Dispatchers.IO) { loadPalette(representative) }
                // A settled palette ends the retries even when nothing loaded, which leaves the
                // state null and yields no CustomColours.
                if (loaded != null || CosmeticPalettes.isSettled(representative)) {
                    paletteState.value = loaded
                    return@LaunchedEffect
                }
                // There is no wait after the final attempt; if all six fail, the state stays null
                // until a key changes.
                if (attempt < PALETTE_ATTEMPTS - 1) {
                    delay(delayMs)
                    delayMs = (delayMs * 2).coerceAtMost(PALETTE_MAX_RETRY_MS)
                }
            }
        }
    }
    val palette = paletteState.value
    val custom = remember(
        pieces,
        palette,
        revision
    ) {
        if (pieces == null || pieces.isEmpty() || palette == null || !palette.hasCustomizable) null
        else CustomColours(
            pieces,
            palette,
            palette.colorwayFor(variant)
        )
    }
    // Registers the editable colour slots while these colours are shown.
    DisposableEffect(custom, owned) {
        if (owned && custom != null) {
            CustomizationSlots.use(custom.slotHandles)
            LocalStorefrontClient.set(custom.client)
        }
        // The client is cleared whenever custom changes or the composable leaves, even if nothing
        // was set.
        onDispose { LocalStorefrontClient.clear() }
    }
    // When the item is not owned, the colours are hidden from the caller.
    return if (owned) custom else null
}
