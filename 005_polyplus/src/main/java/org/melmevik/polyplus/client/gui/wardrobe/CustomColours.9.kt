/*
 * Supports the wardrobe's custom colour editor by bridging it to shared cosmetic colour state.
 * ColourSaves both answers whether any id still has a save in flight and stores each save's final
 * message. Palette reads and writes go through a Compose MutableState, so a write is seen by any
 * composable reading that state. Outfit aura steps combine the aura's remembered colours with the
 * palette it shares with its counterparts. Composable bodies lay out the slot rows, and each slot
 * edit is forwarded to CustomColours.change under that slot's id.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.polyplus.client.cosmetics.colors.ColorSaveException
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalette
import org.melmevik.polyplus.client.cosmetics.colors.CustomPaletteOrder
import org.melmevik.polyplus.client.cosmetics.colors.OutfitAuraStep
import org.melmevik.polyplus.client.cosmetics.colors.PaletteSlot
import org.melmevik.polyplus.client.cosmetics.colors.outfitAuraStep

// Whether a colour save is pending for any piece of the [variants].
fun coloursSaving(variants: Collection<CosmeticVariantUi>): Boolean =
    ColourSaves.pending(variants.flatMap { it.pieces })

/**
 * Checks the item's own member ids together with every variant's pieces, so a save on either kind
 * of id counts as pending.
 */
fun coloursSaving(item: CosmeticUiItem): Boolean =
    ColourSaves.pending(item.memberIds + item.variants.flatMap { it.pieces })

/**
 * The message of a [ColorSaveException], or [fallback] for any other error
 * or when the exception carries no message.
 */
fun colourFailureMessage(error: Throwable, fallback: String): String =
    (error as? ColorSaveException)?.message ?: fallback

// Forces full alpha on an RGB value.
private fun opaque(rgb: Int): Color = Color(rgb or 0xFF000000.toInt())

/**
 * Masking to the low 24 bits drops any alpha, and %06X zero-pads, so 0xFF12AB34 gives "#12AB34"
 * and 0xFF gives "#0000FF".
 */
private fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

/**
 * Reads the palette held in [paletteState].
 */
private fun readPalette(paletteState: MutableState<CosmeticPalette>): CosmeticPalette = paletteState.value

/**
 * Stores a replacement palette in [paletteState].
 */
private fun writePalette(
    paletteState: MutableState<CosmeticPalette>,
    palette: CosmeticPalette,
) {
    // The whole palette is replaced rather than edited in place, so setting the state's value is
    // what Compose sees as a change.
    paletteState.value = palette
}

/**
 * Reads the latest status callback.
 */
private fun readLatestStatus(latestStatus: State<(String) -> Unit>): (String) -> Unit = latestStatus.value

/**
 * Works out the next outfit aura step from the remembered colours of [aura]
 * and the palette it shares with its counterparts.
 */
private fun applyOutfitAuraStep(
    aura: Int,
    counterparts: PaletteCounterparts,
    order: (Int) -> Long,
    color: Int?,
    resend: Boolean,
): OutfitAuraStep {
    // The shared palette is resolved for this single aura id, with CosmeticColors supplying both
    // local and remembered colours and order ranking the ids.
    val latest = sharedPalette(listOf(aura), counterparts, CosmeticColors::localColors, CosmeticColors::remembered, order)
    // The aura's remembered colours and the shared result are passed in that order, while color
    // and resend go through unchanged.
    return outfitAuraStep(CosmeticColors.remembered(aura), latest, color, resend)
}

/**
 * Releases the editor when the composable leaves the composition.
 */
private fun rememberCustomColoursDisposable(
    colours: CustomColours,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.onDispose { colours.close() }

/**
 * Content of [CustomColoursChip]: the custom swatch stripes.
 */
@Composable
private fun customColoursChipBody(colours: CustomColours) = CustomSwatchStripes(colours)

/** Content of [SlotList]: a column of slot rows. */
@Composable
private fun slotListBody(colours: CustomColours) {
    // Rows are spaced 4.dp apart, and no spacing is added before the first row or after the last.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One row is drawn per slot in palette order, so an empty slot list gives an empty column.
        colours.palette.slots.forEach { slot ->
            SlotRow(colours, slot)
        }
    }
}

/** Notes and reports the save result: a success message or the translated failure message. */
private fun saveColoursResult(
    colours: CustomColours,
    onStatus: (String) -> Unit,
    result: Result<Unit>,
) {
    // A result without an exception counts as success, and any exception becomes a failure
    // message.
    val message =
        result.exceptionOrNull()?.let {
            // Only a ColorSaveException that carries a message supplies its own text, and every
            // other error shows this generic text.
            colourFailureMessage(it, "Couldn't save your colors. Try again.")
        } ?: "Saved your colors."
    // The message is noted against all of the editor's ids before onStatus runs, so it is stored
    // by the time the callback sees it.
    ColourSaves.note(colours.ids, message)
    onStatus(message)
}

/** Dims a locked or saving slot row. */
private fun slotRowGraphics(
    locked: Boolean,
    saving: Boolean,
    theme: PolyThemeData,
    scope: GraphicsLayerScope,
) {
    // Either flag alone dims the row to the theme's disabled alpha, and only a row that is neither
    // locked nor saving is drawn fully opaque.
    scope.alpha = if (locked || saving) theme.disabledAlpha else 1f
}

/** Applies a changed colour to this slot. */
private fun slotColourChanged(
    colours: CustomColours,
    slot: PaletteSlot,
    colour: Int,
) = colours.change(slot.id, colour)

/** Applies a picked colour to this slot, if there is one. */
private fun slotColourPicked(
    colours: CustomColours,
    slot: PaletteSlot,
    picked: Int?,
) = picked?.let { colours.change(slot.id, it) }

/** The account's save order for a colour id. */
private fun paletteOrderOf(account: UUID, id: Int): Long = CustomPaletteOrder.of(account, id)

/** Default order for [sharedPalette]: every id ranks the same. */
private fun sharedPaletteZeroOrder(index: Int): Long = 0L

/** Default order for the shared palette source: every id ranks the same. */
private fun sharedPaletteSourceZeroOrder(index: Int): Long = 0L
