/*
 * Renders an editor for emote wheels: a header that cycles between wheels, buttons to add or
 * remove a wheel, a 3x3 grid of slot tiles, and a hint line. EmoteWheelEditor reads the active
 * index, wheel count and slot list from EmoteWheels and passes each change (cycle, add, remove,
 * clear slot) straight to it. Which slot is selected is kept by the caller and is reported back
 * through onSelectSlot. Cycling, removing a wheel or a successful add resets the selection, so a
 * slot index chosen on one wheel does not carry over to another. WheelSlotCell draws one slot, and
 * WheelIconButton is the shared square icon button.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.a11y
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** The (row, col) grid cell of each slot, clockwise from the top; the center cell stays empty. */
private val WHEEL_GRID_ORDER = listOf(
    0 to 1, 0 to 2,
    1 to 2, 2 to 2,
    2 to 1, 2 to 0,
    1 to 0, 0 to 0,
)

/**
 * Editor for the 8-slot emote wheel layout: create, remove, and cycle between multiple wheels,
 * with each wheel's slots laid out on a 3x3 grid around an empty center.
 */
@Composable
internal fun EmoteWheelEditor(
    selectedSlot: Int?,
    coverForEmote: (Int) -> Int?,
    onSelectSlot: (Int?) -> Unit,
    modifier: Modifier,
    framed: Boolean = true,
) {
    val theme = OneConfigTheme.current
    val activeIndex = EmoteWheels.activeIndex
    val wheelCount = EmoteWheels.wheelCount
    // Slot list of the active wheel, indexed by slot number 0..7 in WHEEL_GRID_ORDER order.
    val layout = EmoteWheels.slots(activeIndex)
    Column(
        modifier = modifier.then(
            if (framed) Modifier.wardrobePanel().padding(16.dp) else Modifier
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both arrows are disabled when only one wheel exists. After a switch the selection is
            // cleared because the old slot number would point into a different wheel.
            WheelIconButton(iconPath = "left-arrow", enabled = wheelCount > 1) {
                EmoteWheels.cycle(-1)
                onSelectSlot(null)
            }
            SocialText(
                "Wheel ${activeIndex + 1} of $wheelCount",
                fontSize = 14.sp,
                color = theme.textColor,
                weight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            WheelIconButton(iconPath = "right-arrow", enabled = wheelCount > 1) {
                EmoteWheels.cycle(1)
                onSelectSlot(null)
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The add button is hidden once there are 8 wheels. addWheel's Boolean result decides
            // whether the selection is reset, so a failed add leaves it as it was.
            if (wheelCount < 8) {
                SmallButton("New wheel", "plus", false) {
                    if (EmoteWheels.addWheel()) onSelectSlot(null)
                }
            }
            if (wheelCount > 1) {
                SmallButton("Remove", "trash", false) {
                    // Removes the wheel currently shown, using the activeIndex read when this
                    // editor was composed.
                    EmoteWheels.removeWheel(activeIndex)
                    onSelectSlot(null)
                }
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Three cells plus two 8dp gaps fill the width. For example, a 280dp maximum gives
            // (280 - 16) / 3 = 88dp per cell.
            val cell = (maxWidth - 16.dp) / 3
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (row in 0..2) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (col in 0..2) {
                            // Maps the grid cell back to its slot number. For example, (2,0) gives
                            // slot 5. The center (1,1) is not in the list, so indexOf returns -1
                            // and a spacer of the same size keeps the grid aligned.
                            val slot = WHEEL_GRID_ORDER.indexOf(row to col)
                            if (slot < 0) {
                                Spacer(Modifier.size(cell))
                            } else {
                                // getOrNull returns null when the slot is past the end of the
                                // list, so a short layout shows "Empty" just like an unassigned
                                // slot.
                                val emoteId = layout.getOrNull(slot)
                                // Clicking the slot that is already selected deselects it.
                                // Clearing writes null into this slot of the active wheel and
                                // leaves the selection unchanged.
                                WheelSlotCell(
                                    emoteId = emoteId,
                                    selected = selectedSlot == slot,
                                    coverForEmote = coverForEmote,
                                    modifier = Modifier.size(cell),
                                    onClick = { onSelectSlot(if (selectedSlot == slot) null else slot) },
                                    onClear = { EmoteWheels.assign(activeIndex, slot, null) },
                                )
                            }
                        }
                    }
                }
            }
        }
        // The hint changes with the selection. Without a selected slot, the hint says a clicked
        // emote is added to the wheel; with one, it goes into that slot.
        SocialText(
            if (selectedSlot == null) "Click an emote to add it to the wheel, or pick a slot first to choose where it goes."
            else "Click an emote to put it in the selected slot.",
            fontSize = 12.sp,
            color = theme.textColorSecondary,
        )
    }
}

/**
 * Draws one wheel slot tile: a thumbnail with an optional name label when filled, or "Empty" text
 * when not. While the tile is hovered, a small clear button is shown on top of it.
 */
@Composable
private fun WheelSlotCell(
    emoteId: Int?,
    selected: Boolean,
    coverForEmote: (Int) -> Int?,
    modifier: Modifier,
    onClick: () -> Unit,
    onClear: () -> Unit,
) {
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The definition is only used for the name label. If the emote id is null or unknown, no label
    // is drawn, but the thumbnail is still shown for a non-null id.
    val def = emoteId?.let { CosmeticCatalog.getEmoteDefinition(it) }
    // Selection takes priority over hover, so a selected tile keeps the accent border while the
    // pointer is on it.
    val borderColor = when {
        selected -> OneConfigTheme.accent
        hovered -> theme.textColorSecondary
        else -> theme.borderColor
    }
    Box(
        modifier = modifier
            .clip(ppShape(8.dp))
            .background(theme.chipBackground)
            .border(1.dp, borderColor, ppShape(8.dp))
            .hoverable(interaction)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (emoteId != null) {
            // The 16dp bottom padding leaves room for the name label aligned to the bottom. The
            // cover value comes from the caller's lookup and may be null.
            CosmeticThumbnail(
                null,
                CosmeticType.Emote,
                "wheel-$emoteId",
                Modifier.fillMaxSize().padding(bottom = 16.dp),
                false,
                coverForEmote(emoteId),
            )
            def?.name?.let { name ->
                CardLabel(
                    text = name,
                    color = theme.textColor,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
            // The clear button exists only while the tile is hovered, and it has its own clickable
            // that runs onClear for this slot.
            if (hovered) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(ppShape(6.dp))
                        .background(theme.popupBackground)
                        .a11y("Clear slot", A11yRole.Button)
                        .clickable(onClick = onClear),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("close", theme.textColor, Modifier.size(12.dp))
                }
            }
        } else {
            SocialText(
                "Empty",
                fontSize = 10.sp,
                color = theme.textColorSecondary,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/** A 28dp icon-only button, faded while disabled. */
@Composable
fun WheelIconButton(iconPath: String, enabled: Boolean, tooltip: String? = null, onClick: () -> Unit) {
    // Square icon button. The enabled flag fades the button and blocks clicks, but hover is still
    // tracked.
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(28.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(ppShape(8.dp))
            .background(theme.chipBackground)
            .border(1.dp, theme.borderColor, ppShape(8.dp))
            .hoverable(interaction)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(iconPath, theme.textColor, Modifier.size(14.dp))
        // The tooltip is shown only when text is given and the pointer is over the button. This
        // also applies while the button is disabled, because hoverable is not tied to enabled.
        if (tooltip != null && hovered) {
            TooltipPopup(tooltip, TooltipPlacement.AboveStart)
        }
    }
}
