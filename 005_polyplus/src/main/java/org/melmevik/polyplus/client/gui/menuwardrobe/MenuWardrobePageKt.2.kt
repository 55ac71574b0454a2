/*
 * Helpers for the menu wardrobe page. They turn rail groups into a worn-slot name plus a wear
 * action, keep a try-on registered as the lobby preview while the live scene shows, turn drags
 * into preview yaw, paint a floor shadow, and pick the outfits section. The shared consentCard
 * state links that section's two offline views: the capes-only panel sets it to true and
 * dismissing consent sets it to false.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupKey
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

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
