package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.OutfitSwitcher
import org.melmevik.polyplus.client.gui.wardrobe.createOutfitFromCurrent
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

@Composable
fun OutfitPanel(onStatus: (String) -> Unit, modifier: Modifier) {
    androidx.compose.foundation.layout.Row(
        modifier = modifier.card(14.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the switcher all leftover width, so the save button keeps its own size.
        androidx.compose.foundation.layout.Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            OutfitSwitcher(onStatus)
        }
        TextButton("Save this look", onClick = { createOutfitFromCurrent(onStatus) }, modifier = Modifier, size = ControlSize.Large)
    }
}

private fun railGroupsSlot(
    items: List<CosmeticUiItem>,
    capes: List<MojangCape>,
    type: CosmeticType,
): RailSlot {
    // Takes the first equipped item of this type, or null when none is equipped.
    val item = items.firstOrNull { it.type == type && it.equipped }
    // Only the Cape slot reads the capes list, taking the first active cape; other types always
    // get null here.
    val cape = if (type == CosmeticType.Cape) capes.firstOrNull { it.active } else null
    return RailSlot(type, item, cape)
}

/**
 * Offline, only the Cape type stays allowed; every other type needs the player to be online.
 */
private fun railGroupsAllowed(online: Boolean, type: CosmeticType): Boolean =
    online || type == CosmeticType.Cape
