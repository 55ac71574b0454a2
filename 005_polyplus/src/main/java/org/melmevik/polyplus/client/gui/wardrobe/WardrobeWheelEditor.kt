/*
 * Renders an editor for emote wheels: a header to step between wheels, buttons to add or remove
 * wheels, a 3x3 grid of eight slot cells around an empty centre, and a hint line. Wheel state is
 * read from EmoteWheels on each composition and changed through its cycle, addWheel, removeWheel
 * and assign calls. The armed slot belongs to the caller, who passes it in as selectedSlot and
 * changes it through onSelectSlot. Each action that changes which wheel is shown also resets the
 * armed slot to null, so a slot index never carries over to another wheel.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.hoverable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.controllerAction
import org.melmevik.design.ui.components.CardSelectionStyle
import org.melmevik.design.ui.components.ControlIndication
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.IconButtonStyle
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.components.selectableCard
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** Grid (row, col) position of each wheel slot in a 3x3 layout, going clockwise from the
 * top-middle cell; the centre cell stays empty. */
private val WHEEL_GRID_ORDER = listOf(
    0 to 1, 0 to 2,
    1 to 2, 2 to 2, 2 to 1, 2 to 0, 1 to 0,
    0 to 0,
)

/**
 * Selection ring shared by every slot cell: 1dp wide, with ringInset 0f.
 */
private val SlotOutline = CardSelectionStyle(ringWidth = 1.dp, ringInset = 0f)

/**
 * Hover indication shared by every slot cell, built once at file level instead of on each
 * composition.
 */
private val SlotHover = ControlIndication(scale = 0f, interactive = true)

/** The emote-wheel editor: cycle/add/remove wheels and assign slots from the wardrobe itself.
 *
 * Clicking a cell arms (or toggles off) that slot. */
@Composable
fun EmoteWheelEditor(
    selectedSlot: Int?,
    onSelectSlot: (Int?) -> Unit,
    modifier: Modifier,
    framed: Boolean = true,
) {
    // wheelIndex is zero-based, as the "+1" in the header shows. The header label and the remove
    // action both use this value as read here.
    val theme = PolyTheme.current
    val wheelIndex = EmoteWheels.activeIndex
    val wheelCount = EmoteWheels.wheelCount
    // This list may hold fewer than eight entries, so the grid reads it with getOrNull and shows
    // missing slots as empty.
    val slots = EmoteWheels.slots(wheelIndex)

    Column(
        modifier = modifier.then(
            if (framed) Modifier.themedSurface(SurfaceKind.Card, PolyTheme.shape(16.dp)).padding(16.dp)
            else Modifier,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both arrows are disabled when there is only one wheel, since cycling would have
            // nothing to move to.
            IconButton(
                "left-arrow",
                "Previous wheel",
                onClick = { EmoteWheels.cycle(-1); onSelectSlot(null) },
                enabled = wheelCount > 1,
                size = ControlSize.Compact,
                style = IconButtonStyle.Framed,
            )
            // For example, activeIndex 0 with three wheels reads "Wheel 1 of 3".
            Text(
                "Wheel ${wheelIndex + 1} of $wheelCount",
                color = theme.textColor,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            )
            IconButton(
                "right-arrow",
                "Next wheel",
                onClick = { EmoteWheels.cycle(1); onSelectSlot(null) },
                enabled = wheelCount > 1,
                size = ControlSize.Compact,
                style = IconButtonStyle.Framed,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is offered only while there are fewer than eight wheels. The selection is
            // cleared only when addWheel returns true.
            if (wheelCount < 8) {
                TextButton("New wheel", iconName = "plus", onClick = { if (EmoteWheels.addWheel()) onSelectSlot(null) })
            }
            // Hidden when one wheel remains, so the editor never offers to remove the last wheel.
            // The click removes the wheel index captured at this composition.
            if (wheelCount > 1) {
                TextButton("Remove", iconName = "trash", onClick = { EmoteWheels.removeWheel(wheelIndex); onSelectSlot(null) })
            }
        }

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Three cells and two 8dp gaps fill the width. For example, a width of 316dp gives
            // (316 - 16) / 3 = 100dp per cell.
            val cell = (maxWidth - 16.dp) / 3
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (row in 0..2) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (col in 0..2) {
                            // indexOf turns the grid cell into a slot index. The centre cell (1,1)
                            // is not in the list, so it gets -1 and becomes a spacer. For example,
                            // (0,2) gives slot 1, shown as "2", and (0,0) gives slot 7, shown as
                            // "8".
                            val slot = WHEEL_GRID_ORDER.indexOf(row to col)
                            if (slot < 0) {
                                Spacer(Modifier.size(cell))
                            } else {
                                // Clicking the armed slot disarms it, and clicking any other slot
                                // arms that one. Clearing writes null into the current wheel and
                                // leaves the selection as it is.
                                WheelSlotCell(
                                    slotNumber = slot + 1,
                                    emoteId = slots.getOrNull(slot),
                                    selected = selectedSlot == slot,
                                    modifier = Modifier.size(cell),
                                    onClick = { onSelectSlot(if (selectedSlot == slot) null else slot) },
                                    onClear = { EmoteWheels.assign(wheelIndex, slot, null) },
                                )
                            }
                        }
                    }
                }
            }
        }

        // The hint changes with whether a slot is armed.
        Text(
            if (selectedSlot == null) "Click an emote to add it to the wheel, or pick a slot first to choose where it goes."
            else "Click an emote to put it in the selected slot.",
            color = theme.textColorSecondary,
            style = PolyTheme.current.typography.small,
        )
    }
}

/**
 * Draws one wheel slot. hoverable and selectableCard share one interaction source, so a single
 * hover state drives the thumbnail highlight, the close button and the card indication.
 */
@Composable
private fun WheelSlotCell(
    slotNumber: Int,
    emoteId: Int?,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onClear: () -> Unit,
) {
    val theme = PolyTheme.current
    val hover = rememberHoverState()
    // name is null when the slot is empty or when the catalog has no definition for the id. In
    // that second case the thumbnail still shows, but the text label is skipped and the
    // accessibility label says "empty".
    val name = emoteId?.let { CosmeticCatalog.getEmoteDefinition(it)?.name }
    val shape = PolyTheme.shape(8.dp)

    // Controller button X clears the slot. It is enabled only when the slot holds an emote.
    Box(
        modifier = modifier
            .themedSurface(SurfaceKind.Field, shape)
            .controllerAction(ControllerButton.X, "Clear slot", enabled = emoteId != null) { onClear() }
            .hoverable(hover.interactionSource)
            .selectableCard(
                isSelected = selected,
                onClick = onClick,
                label = "Wheel slot $slotNumber, ${name ?: "empty"}",
                shape = shape,
                style = SlotOutline,
                hoverIndication = SlotHover,
                interactionSource = hover.interactionSource,
            ),
    ) {
        if (emoteId != null) {
            // The 16dp bottom padding leaves room for the name label. The thumbnail is also
            // highlighted while the slot is armed, not only on hover.
            CosmeticThumbnail(
                bytes = null,
                type = CosmeticType.Emote,
                name = "wheel-$emoteId",
                modifier = Modifier.fillMaxSize().padding(bottom = 16.dp),
                cropPreview = false,
                assetUrl = emoteId,
                hovered = hover.hovered || selected,
            )
            if (name != null) {
                CardLabel(
                    name,
                    theme.textColor,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
            // The pointer close button appears only on hover. It runs the same onClear as the
            // controller X action.
            if (hover.hovered) {
                IconButton(
                    "close",
                    "Clear slot",
                    onClick = onClear,
                    size = ControlSize.Compact,
                    style = IconButtonStyle.Framed,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
                )
            }
        } else {
            // An empty slot shows only this centred placeholder, with no thumbnail and no clear
            // controls.
            org.melmevik.design.ui.components.Text(
                "Empty",
                color = theme.textColorSecondary,
                style = PolyTheme.current.typography.body.copy(fontSize = 10.sp),
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
