/*
 * Two private composables provide the picker's fallback views: a short top-aligned notice when
 * nothing matches, and a centered empty state for a type the user owns none of.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.design.ui.components.Button
import org.melmevik.design.ui.components.ButtonVariant
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme

@Composable
private fun NoMatches(modifier: Modifier) {
    // The caller's modifier sizes the box, and the text is pinned to its top center in the theme's
    // secondary color.
    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        Text(
            text = "Nothing matches",
            color = PolyTheme.current.textColorSecondary,
            style = PolyTheme.current.typography.small,
        )
    }
}

@Composable
private fun EmptySlot(model: PickerModel, modifier: Modifier) {
    // Lowercased so the type reads naturally mid-sentence, e.g. a displayName of "Hats" yields "No
    // hats yet".
    val name = model.type.displayName.lowercase()
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The let call turns a non-null handler into a composable lambda that renders a primary
        // button wired to it.
        EmptyState(
            title = "No $name yet",
            description = "You don't own any $name yet. Find one you like in the Marketplace.",
            // The action is only shown when a marketplace handler is available
            action = model.onMarketplace?.let { open ->
                { Button(text = "Buy in marketplace", onClick = open, variant = ButtonVariant.Primary) }
            },
        )
    }
}
