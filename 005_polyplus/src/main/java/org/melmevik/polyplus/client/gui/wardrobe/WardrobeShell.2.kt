/*
 * Renders the shared wardrobe shell with no owned, equipped or listed cosmetics, no backgrounds,
 * no skin URL and an eligible count of zero. One remembered status state feeds the adornment text
 * and is also passed to the equip handler. Consent to migration is passed straight through from
 * the caller.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient

// Shows WardrobeShell with no cosmetics, only the status text and the migration consent callback.
@Composable
fun MinecraftCapesOnlyScreen(onConsent: () -> Unit = {}) {
    // Created once per composition and starting as null, so the adornment text and the equip
    // handler see the same state across recompositions.
    val statusState = remember { mutableStateOf<String?>(null) }
    // Opening the browser is launched on PolyPlusClient.SCOPE rather than a composition scope, so
    // leaving this screen does not cancel it.
    WardrobeShell(
        ownedCosmeticIds = emptyList(),
        equippedCosmeticIds = emptySet(),
        cosmetics = emptyList(),
        adornmentText = minecraftCapesOnlyScreenLambda2(statusState),
        backgroundTextures = emptyMap(),
        playerSkinUrl = null,
        onEquip = { cosmeticId -> MinecraftCapesOnlyScreenLambda4_0(statusState, cosmeticId) },
        onOpenBrowser = { PolyPlusClient.SCOPE.launch { openBrowser() } },
        eligibleCount = 0,
        onMigrate = { MinecraftCapesOnlyScreenLambda6_0(it) },
        onUnequip = { minecraftCapesOnlyScreenLambda7_0(it) },
        onSetPreferredVariant = { key, i -> minecraftCapesOnlyScreenLambda8_0(key, i) },
        onOpenCosmeticDetails = { minecraftCapesOnlyScreenLambda9_0(it) },
        onSetPreferredGroupVariants = { infos, uis -> minecraftCapesOnlyScreenLambda10_0(infos, uis) },
        onMigrateGroup = { infos, uis -> minecraftCapesOnlyScreenLambda11_0(infos, uis) },
        onOpenBundleDetails = { minecraftCapesOnlyScreenLambda12_0(it) },
        onOpenBundle = { minecraftCapesOnlyScreenLambda13_0(it) },
        onOpenSkinMenu = {},
        showMinecraftOnlyHeader = false,
        onMigrationConsent = onConsent
    )
}
