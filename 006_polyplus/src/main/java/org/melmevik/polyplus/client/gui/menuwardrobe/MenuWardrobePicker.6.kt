package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.Button
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

@Composable
private fun NoMatches(modifier: Modifier) = Box(modifier, contentAlignment = Alignment.TopCenter) {
    Text(
        "Nothing matches",
        color = OneConfigTheme.current.textColorSecondary,
        style = OneConfigTheme.current.typography.small,
    )
}

// Shown when the player owns nothing of the model's cosmetic type.
@Composable
private fun EmptySlot(model: PickerModel, modifier: Modifier) {
    val kind = model.type.displayName.lowercase()
    Box(modifier, contentAlignment = Alignment.Center) {
        // A non-null note replaces the default Marketplace description. The cape title is fixed
        // text rather than built from kind.
        EmptyState(
            title = if (model.type == CosmeticType.Cape) "No capes yet" else "No $kind yet",
            description = model.note ?: "You don't own any $kind yet. Find one you like in the Marketplace.",
            action = model.onMarketplace?.let { open -> {
                Button(onClick = open) { Text("Open Marketplace") }
            } },
        )
    }
}
