package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.outfits.LibraryState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary

@Composable
fun OutfitSwitcher(onStatus: (String?) -> Unit) {
    // The Unit key runs this once each time the switcher enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { OutfitLibrary.refreshIfNeeded() }
    val state = OutfitLibrary.state
    val theme = OneConfigTheme.current
    // Both arrows pass this same reordered list to cycle, so stepping follows favorites-first
    // order.
    val outfits = favoritesFirst(OutfitLibrary.outfits)
    val activeId = OutfitLibrary.activeOutfitId
    val busy = OutfitLibrary.busy
    val loaded = state == LibraryState.Loaded
    // This is null when activeId is unset or matches no outfit in the list.
    val active = outfits.firstOrNull { it.id == activeId }
    // With no active outfit, even a single outfit can be picked. Once one is active, at least two
    // are needed for a step to land on a different outfit.
    val canCycle = !busy && loaded && outfits.isNotEmpty() && (active == null || outfits.size > 1)
    val label = when {
        // An unavailable library's reason takes precedence over the active name and the other
        // fallbacks. Later branches only run when the state is not Unavailable.
        state is LibraryState.Unavailable -> state.reason
        active != null -> active.name
        !loaded -> "Loading outfits..."
        outfits.isEmpty() -> "No saved outfits"
        else -> "No outfit selected"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(
            icon = "left-arrow",
            contentDescription = "Previous outfit",
            onClick = { cycle(outfits, onStatus, activeId, step = -1) },
            enabled = canCycle,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(8.dp))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            CardLabel(
                text = label,
                color = if (active != null) theme.textColor else theme.textColorSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        IconButton(
            icon = "right-arrow",
            contentDescription = "Next outfit",
            onClick = { cycle(outfits, onStatus, activeId, step = 1) },
            enabled = canCycle,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
        // Creating needs no existing outfits, only a loaded library that is not busy.
        IconButton(
            icon = "plus",
            contentDescription = "New outfit from current look",
            onClick = { createOutfitFromCurrent(onStatus) },
            enabled = !busy && loaded,
            style = IconButtonStyle.Framed,
            size = ControlSize.Compact,
        )
    }
}
