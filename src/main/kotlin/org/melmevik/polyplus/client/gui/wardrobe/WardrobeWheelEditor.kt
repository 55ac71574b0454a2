/*
 * Renders an editor for the emote wheels held in EmoteWheels: a header to page through wheels,
 * buttons to add or remove one, a 3x3 grid whose eight outer cells map to zero-based slot indices
 * through WHEEL_GRID_ORDER, and a hint line. The selected slot belongs to the caller, arrives as
 * selectedSlot and changes only through onSelectSlot. Paging and removing always reset it to null,
 * and adding resets it only when addWheel returns true. Each grid cell is drawn by WheelSlotCell,
 * which shows the emote thumbnail and name from CosmeticCatalog, or "Empty", plus a clear button
 * on hover.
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
import org.melmevik.oneconfig.api.ui.v1.components.CardSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.selectableCard
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * Visual editor for the emote wheels – a 3x3 ring with its center empty (eight slots
 * around, 1-8). You can page between wheels, create or remove them, and fill or clear
 * individual slots.
 */
@Composable
fun EmoteWheelEditor(
  selectedSlot: Int?,
  coverForEmote: (Int) -> Int?,
  onSelectSlot: (Int?) -> Unit,
  modifier: Modifier,
  framed: Boolean = true
) {
  val theme = OneConfigTheme.current
  // Read once per composition. The click lambdas below capture this activeWheel, and slots is read
  // with getOrNull, so a list shorter than eight leaves the missing cells empty.
  val activeWheel = EmoteWheels.activeIndex
  val wheelCount = EmoteWheels.wheelCount
  val slots = EmoteWheels.slots(activeWheel)

  Column(
    verticalArrangement = Arrangement.spacedBy(12.dp),
    modifier = modifier.then(
      with(Modifier) {
        // When framed, a card surface with 16dp inner padding is added after the caller's
        // modifier. Otherwise the caller's modifier is used unchanged.
        if (framed) {
          themedSurface(kind = SurfaceKind.Card, shape = OneConfigTheme.shape(16.dp)).then(Modifier.padding(16.dp))
        } else Modifier
      }
    )
  ) {
    // Wheel selector: previous, "Wheel k of N", next.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // Enabled only when there are at least two wheels. The selection is cleared after cycling.
      IconButton(
        icon = "left-arrow",
        onClick = {
          EmoteWheels.cycle(-1)
          onSelectSlot(null)
        },
        description = "Previous wheel",
        style = IconButtonStyle.Framed,
        size = ControlSize.Compact,
        enabled = wheelCount > 1
      )
      // activeIndex is zero-based, so wheel index 0 of 3 reads "Wheel 1 of 3".
      Text(
        "Wheel ${activeWheel + 1} of $wheelCount",
        modifier = Modifier.weight(1f),
        color = theme.textColor,
        style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
        textAlign = TextAlign.Center
      )
      IconButton(
        icon = "right-arrow",
        onClick = {
          EmoteWheels.cycle(1)
          onSelectSlot(null)
        },
        description = "Next wheel",
        style = IconButtonStyle.Framed,
        size = ControlSize.Compact,
        enabled = wheelCount > 1
      )
    }

    // Create / remove a wheel.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // Shown only while there are fewer than eight wheels. The selection is cleared only if
      // addWheel reports success.
      if (wheelCount < 8) {
        TextButton(
          text = "New wheel",
          icon = "plus",
          onClick = { if (EmoteWheels.addWheel()) onSelectSlot(null) },
        )
      }
      // Hidden when just one wheel exists, so this button can never remove the last one. It
      // removes the wheel that was active at composition time.
      if (wheelCount > 1) {
        TextButton(
          text = "Remove",
          icon = "trash",
          onClick = {
            EmoteWheels.removeWheel(activeWheel)
            onSelectSlot(null)
          },
        )
      }
    }

    // 3x3 ring.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
      val gap = 8.dp
      // Three cells and two gaps fill the width. For example, a 320dp width gives (320 - 16) / 3 ≈
      // 101.3dp per square cell.
      val cell = (maxWidth - gap * 2) / 3
      Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        for (row in 0..2) {
          Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
            for (col in 0..2) {
              // indexOf turns a grid position into a zero-based slot. For example, (1,2) gives 2,
              // which is shown as slot 3. The center (1,1) is not in the list, so it gives -1.
              val slot = WHEEL_GRID_ORDER.indexOf(row to col)
              if (slot < 0) {
                Spacer(Modifier.size(cell)) // center
              } else {
                // Clicking the already selected slot deselects it, and clicking any other slot
                // selects that one. Clearing writes null into this slot of the active wheel and
                // leaves the selection as it is.
                WheelSlotCell(
                  slotNumber = slot + 1,
                  emoteId = slots.getOrNull(slot),
                  selected = selectedSlot == slot,
                  coverForEmote = coverForEmote,
                  modifier = Modifier.size(cell),
                  onClick = { onSelectSlot(if (selectedSlot == slot) null else slot) },
                  onClear = { EmoteWheels.assign(activeWheel, slot, null) }
                )
              }
            }
          }
        }
      }
    }

    // The hint changes with the selection: one text when no slot is chosen, another once a slot is
    // picked.
    Text(
      when (selectedSlot) {
        null -> "Click an emote to add it to the wheel, or pick a slot first to choose where it goes."
        else -> "Click an emote to put it in the selected slot."
      },
      color = theme.textColorSecondary,
      style = OneConfigTheme.current.typography.small
    )
  }
}

/**
 * Draws one wheel cell. A single hover state's interactionSource is shared by hoverable and
 * selectableCard, and its hovered flag decides whether the clear button appears.
 */
@Composable
private fun WheelSlotCell(
  slotNumber: Int,
  emoteId: Int?,
  selected: Boolean,
  coverForEmote: (Int) -> Int?,
  modifier: Modifier,
  onClick: () -> Unit,
  onClear: () -> Unit
) {
  val theme = OneConfigTheme.current
  val hover = rememberHoverState()
  val hovered = hover.hovered
  // Null for an empty slot or when the catalog has no definition. The click label then reads
  // "empty", and no name label is drawn.
  val name = emoteId?.let { CosmeticCatalog.getEmoteDefinition(it)?.name }
  val shape = OneConfigTheme.shape(8.dp)

  Box(
    modifier = modifier
      .themedSurface(kind = SurfaceKind.Field, shape = shape)
      .hoverable(hover.interactionSource)
      .selectableCard(
        selected = selected,
        onClick = onClick,
        onClickLabel = "Wheel slot $slotNumber, ${name ?: "empty"}",
        shape = shape,
        selectedStyle = SlotOutline,
        hoverIndication = SlotHover,
        interactionSource = hover.interactionSource
      )
  ) {
    if (emoteId != null) {
      // Drawn without a cosmetic object, using an id built from the emote id. The 16dp bottom
      // padding keeps the picture above the name label, and the cover frame comes from the
      // caller's coverForEmote.
      CosmeticThumbnail(
        cosmetic = null,
        type = CosmeticType.Emote,
        id = "wheel-$emoteId",
        modifier = Modifier.fillMaxSize().padding(bottom = 16.dp),
        animate = false,
        emoteCover = coverForEmote(emoteId)
      )
      if (name != null) {
        CardLabel(name, theme.textColor, 10.sp, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp))
      }
      // The clear button appears only on filled slots and only while the pointer is over the cell.
      if (hovered) {
        IconButton(
          icon = "close",
          onClick = onClear,
          description = "Clear slot",
          modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
          style = IconButtonStyle.Framed,
          size = org.melmevik.oneconfig.api.ui.v1.components.ControlSize.Compact
        )
      }
    } else {
      Text(
        "Empty",
        color = theme.textColorSecondary,
        style = OneConfigTheme.current.typography.body.copy(fontSize = 10.sp),
        modifier = Modifier.align(Alignment.Center)
      )
    }
  }
}

// Grid order for slots 1..8 around the ring; (row,col) positions in a 3x3 grid with the
// center cell (1,1) left empty.
private val WHEEL_GRID_ORDER = listOf(
  0 to 1, // 1 top
  0 to 2, // 2 top-right
  1 to 2, // 3 right
  2 to 2, // 4 bottom-right
  2 to 1, // 5 bottom
  2 to 0, // 6 bottom-left
  1 to 0, // 7 left
  0 to 0  // 8 top-left
)

/**
 * Selected cells are marked with a 1dp border.
 */
private val SlotOutline = CardSelectionStyle(borderWidth = 1.dp)
/**
 * Passed to selectableCard as the hover indication for every slot cell.
 */
private val SlotHover = ControlIndication(0f, null, null, null, true)
