/*
 * Two helpers back the wardrobe menu. The first starts background reloads on PolyPlusClient.SCOPE,
 * increments two Compose int states so readers recompose, and sets a status line. The second keeps
 * the owned items of one type and decides which entry is selected and which is previewed. It then
 * returns a PickerModel whose callbacks write back into the shared Compose states passed in:
 * status, selection, hover, wheel slot, aura color and variant picks.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Reloads cosmetic data in the background and bumps the refresh and history keys.
internal fun refresh(
    online: Boolean,
    view: WardrobeView,
    loadState: MutableState<CosmeticLoadProgress.Snapshot>,
    refreshKey: MutableIntState,
    historyKey: MutableIntState,
    status: MutableState<String?>,
) {
    retryLoad(loadState)
    // Capes are always refreshed; the outfit and skin libraries only when online.
    PolyPlusClient.SCOPE.launch { MojangCapeService.refresh() }
    // No launched job is awaited, so the key bumps and status below happen before any reload
    // finishes.
    if (online && view == WardrobeView.Outfits) PolyPlusClient.SCOPE.launch { OutfitLibrary.refresh() }
    // The Skins tab reloads skins first, then outfits.
    if (online && view == WardrobeView.Skins) PolyPlusClient.SCOPE.launch { SkinLibrary.refresh(); OutfitLibrary.refresh() }
    // Changing these values makes any composable that reads them run again.
    refreshKey.intValue++
    historyKey.intValue++
    status.value = if (online) "Refreshing cosmetic data..." else "Refreshing your Minecraft capes..."
}

// Builds the picker model for the owned cosmetics of one type.
private fun pickerModel(
    view: WardrobeView,
    items: List<CosmeticUiItem>,
    variantPicks: SnapshotStateMap<CosmeticGroupKey, Int>,
    drawer: DrawerState,
    onMarketplace: () -> Unit,
    selectedItem: CosmeticUiItem?,
    hovered: MutableState<PickerEntry?>,
    hoverLeft: MutableState<Boolean>,
    wheelSlot: MutableState<Int?>,
    status: MutableState<String?>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    refreshKey: MutableIntState,
    online: Boolean,
    auraColor: MutableState<Int?>,
    type: CosmeticType,
): PickerModel {
    // When emotes are being placed on the wheel, the model reports no selected and no preview
    // entry.
    val wheelPicking = view == WardrobeView.Wheel && type == CosmeticType.Emote
    // Unowned items and items of other types are dropped, so the entry list may be empty.
    val entries = items
        .filter { it.type == type && it.owned }
        .map { item -> PickerEntry("item-${item.key.tag}", item.name, item.equipped, item) }
    // This holds the matching PickerEntry, not a number, and it matches on both key and type.
    val selectedIndex = entries
        .firstOrNull { it.item?.key == selectedItem?.key && it.item?.type == selectedItem?.type }
        .takeUnless { wheelPicking }
    // With no match for the current selection, the first equipped entry becomes active.
    val activeEntry = selectedIndex ?: entries.firstOrNull { it.equipped }
    val previewEntry = activeEntry.takeUnless { wheelPicking }
    val previewItem = previewEntry?.item
    // An equipped entry counts as equipped only if its picked variant is the equipped one. For
    // example, if equippedVariantId is 2 but variant 3 is picked, this is false.
    val previewEquipped = previewEntry?.equipped == true &&
        (previewItem == null || selectedVariantId(previewItem, variantPicks) == previewItem.equippedVariantId)
    // An aura color picker is offered only for the Aura type when at least one aura is owned.
    // Preview sets only the color, while save also sets a status, which differs for a null color.
    val auraChoice = if (type == CosmeticType.Aura && entries.isNotEmpty()) {
        AuraChoice(
            color = auraColor.value,
            onPreview = { auraColor.value = it },
            onSave = {
                auraColor.value = it
                status.value = if (it == null) "Loading other players' auras" else "Sending aura color to network..."
            },
        )
    } else null
    // onEquip uses the previewItem from when the model was built, so it does nothing while there
    // is no preview entry. The marketplace callback is null when offline.
    return PickerModel(
        type = type,
        entries = entries,
        selectedEntry = selectedIndex,
        activeEntry = previewEntry,
        previewEquipped = previewEquipped,
        variantId = { item -> selectedVariantId(item, variantPicks) },
        onHover = { entry, open -> if (open) { onHover(hovered, hoverLeft, entry, true) } else onHover(hovered, hoverLeft, entry, false) },
        onWheelPick = { entry ->
            onWheelPick(wheelPicking, wheelSlot, status, selected, entry)
        },
        onPickVariant = { item, id -> pickVariant(variantPicks, status, selected, item, id) },
        onEquip = { previewItem?.let { toggle(variantPicks, selected, status, refreshKey, it) } },
        onBack = drawer::back,
        onMarketplace = if (online) onMarketplace else null,
        auraChoice = auraChoice,
        statusMessage = status.value,
        wheelSelection = wheelPicking,
        setStatus = { status.value = it },
    )
}

/**
 * Fixed height of the outfit panel row, used only in the online branch.
 */
private val OutfitRowHeight = 230.dp

/**
 * Finds the first slot of [type] across all groups and pairs its name with an action
 * that wears its item, if it has one.
 */
private fun wearing(
    groups: List<RailGroup>,
    selected: MutableState<Pair<CosmeticType, CosmeticGroupKey>?>,
    status: MutableState<String>,
    refreshKey: MutableIntState,
    type: CosmeticType,
): SlotWearing {
    // The sequence stops at the first slot whose type matches, so group order and then slot order
    // decide the winner; if nothing matches, both name and action are null.
    val slot = groups.asSequence().flatMap { it.slots }.firstOrNull { it.type == type }
    val item: CosmeticUiItem? = slot?.item
    // The action is built only for a slot holding an item, and wearItem runs later with the
    // captured states.
    val action: (() -> Unit)? = if (item != null) {
        { wearItem(item, selected, status, refreshKey) }
    } else {
        null
    }
    return SlotWearing(slot?.name, action)
}

/**
 * Nothing to set up or undo, so disposal is empty.
 */
private fun DisposableEffectScope.menuSceneEffect(): DisposableEffectResult = onDispose {}

/**
 * Registers [tryOn] as the lobby preview while the live scene is shown.
 */
private fun DisposableEffectScope.lobbyTryOnEffect(
    tryOn: PreviewTryOn,
    liveScene: MutableState<Boolean>,
): DisposableEffectResult {
    if (liveScene.value) {
        PreviewTryOn.lobby = tryOn
    }
    return onDispose {
        // The identity check means a disposed effect never clears a try-on that another effect
        // registered after it.
        if (PreviewTryOn.lobby === tryOn) {
            PreviewTryOn.lobby = null
        }
    }
}

/**
 * Turns a horizontal drag into yaw on the preview and marks it as rotated by the user.
 */
private fun dragRotate(rotation: PreviewRotation, delta: Offset) {
    // Dragging 40 px to the right lowers yaw by 40 × 0.125 = 5.
    rotation.yaw = rotation.yaw - delta.x * 0.125f
    rotation.userRotated = true
}

/**
 * Draws a soft oval shadow under the player's feet.
 */
private fun DrawScope.drawFloorShadow() {
    // For a 200 × 300 area, the centre sits at (100, 258) and the radius is 34. The oval is then
    // 68 wide and 30 tall, centred on that point.
    val center = Offset(size.width / 2.0f, size.height * 0.86f)
    val radius = size.width * 0.34f / 2.0f
    val brush = Brush.radialGradient(
        0.0f to Color.Black.copy(alpha = 0.55f),
        1.0f to Color.Transparent,
        center = center,
        radius = radius,
    )
    drawOval(
        brush = brush,
        topLeft = Offset(center.x - radius, center.y - size.height * 0.05f),
        size = Size(radius * 2.0f, size.height * 0.05f * 2.0f),
    )
}

/**
 * Outfits when online; otherwise either the consent card or the capes-only panel that opens it.
 */
@Composable
private fun OutfitsSection(
    online: Boolean,
    onAccepted: () -> Unit,
    status: MutableState<String>,
    consentCard: MutableState<Boolean>,
) {
    if (online) {
        // The lambdas are remembered so that each keeps the same instance across recompositions.
        OutfitPanel(
            remember { { it: String -> status.value = it } },
            Modifier.fillMaxWidth().height(OutfitRowHeight),
        )
    } else if (consentCard.value) {
        ConsentStep(
            "Cosmetics and outfits need online services.",
            Modifier.fillMaxWidth(),
            remember { { consentCard.value = false } },
            onAccepted,
        )
    } else {
        CapesOnlyPanel(
            remember { { consentCard.value = true } },
            Modifier.fillMaxWidth(),
        )
    }
}

