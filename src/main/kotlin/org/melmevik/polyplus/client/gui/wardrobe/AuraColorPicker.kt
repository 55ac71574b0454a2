/*
 * Renders a row of aura colour swatches and a popup picker that edits one colour as hue,
 * saturation, brightness and alpha. The popup keeps its colour in a remembered AuraPickerState and
 * hands it to three Canvas gesture handlers. Those handlers and the hex field report changes
 * through emitPreview, for live changes, and emitCommit, for settled ones. emitCommit drops a
 * colour equal to the last one committed. The hex text and its pending flag are shared state:
 * typing sets the flag, and a commit clears it.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** The aura colours offered as swatches, before the custom one. */
private val AURA_PRESETS = listOf(0xFFFFFFFF, 0xFFFF4D4D, 0xFFFF9F1C, 0xFFFFE14D, 0xFF4DDB6B, 0xFF3FD0FF, 0xFF4D6BFF, 0xFFB44DFF).map { it.toInt() }

/** The colour the custom picker starts from when no aura colour is set. */
private const val DEFAULT_AURA = -1

/**
 * The aura colour swatches: one per preset (picking one selects it) and the custom swatch, which
 * opens or closes the colour popup and shows a colour picked there.
 */
@Composable
fun AuraSwatchRow(selected: Int?, customOpen: Boolean, onOpenCustom: () -> Unit, onSelect: (Int) -> Unit) {
    val theme = OneConfigTheme.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A preset swatch shows as selected only when the selected value equals that preset
        // exactly.
        for (preset in AURA_PRESETS) AuraSwatch(Color(preset), selected == preset) { onSelect(preset) }
        // A null selection or a preset value gives null here, so the custom swatch shows a colour
        // only for a non-preset value.
        val custom = selected?.takeIf { it !in AURA_PRESETS }
        // The border thickens to 2dp in the text colour while the popup is open or a custom colour
        // is set; otherwise it is 1dp in the border colour.
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .background(custom?.let(::Color) ?: theme.chipBackground, CircleShape)
                .border(if (customOpen || custom != null) 2.dp else 1.dp, if (customOpen || custom != null) theme.textColor else theme.borderColor, CircleShape)
                .clickable(onClick = onOpenCustom),
            contentAlignment = Alignment.Center,
        ) {
            // The "+" mark appears only while no custom colour fills the swatch.
            if (custom == null) Text("+", color = theme.textColor, style = theme.typography.label)
        }
    }
}

/**
 * One 22dp round swatch; a selected one gets the same 2dp text-colour border as the custom swatch.
 */
@Composable
private fun AuraSwatch(color: Color, selected: Boolean, onClick: () -> Unit) {
    val theme = OneConfigTheme.current
    Box(
        Modifier.size(22.dp).clip(CircleShape).background(color, CircleShape)
            .border(if (selected) 2.dp else 1.dp, if (selected) theme.textColor else theme.borderColor, CircleShape)
            .clickable(onClick = onClick),
    )
}

/**
 * The custom aura colour popup, [dropGap] below its anchor: a saturation/brightness pane, a hue bar,
 * an opacity strip and the colour as hex. Dragging previews the colour ([onPreview]); releasing, or
 * entering a hex, commits it ([onCommit]); a hex typed but not entered is committed as it closes.
 */
@Composable
fun AuraColorPopup(initial: Int?, onPreview: (Int) -> Unit, onCommit: (Int) -> Unit, onClose: () -> Unit, dropGap: Dp = 4.dp) {
    val theme = OneConfigTheme.current
    // Remembered without a key, so a later change to initial does not reset the picker while this
    // popup stays in the composition.
    val state = remember { AuraPickerState(initial ?: DEFAULT_AURA) }
    // The hex field starts from the picker's colour, so a null initial shows the default colour.
    val hexText = remember { mutableStateOf(hexOf(state.currentArgb())) }
    val hexPending = remember { mutableStateOf(false) }
    val paneSize = remember { mutableStateOf(Size.Zero) }
    // Wrapped in rememberUpdatedState so holders of this State always call the latest lambda, with
    // the current onCommit.
    val commitHex = rememberUpdatedState<() -> Unit> {
        // Runs only for typed, uncommitted text; text parseHex rejects commits nothing and leaves
        // the pending flag set.
        if (hexPending.value) parseHex(hexText.value)?.let { state.applyFrom(it); emitCommit(state, onCommit, hexPending) }
    }
    // Keyed on Unit, so the effect is set up once per popup and keeps the updated commitHex
    // holder.
    DisposableEffect(Unit) { AuraPopoverDisposable(commitHex) }
    EscapeCloses(onClose)
    Popup(rememberAnchoredPosition(Placement.BelowStart, dropGap), onDismissRequest = onClose, properties = PopupProperties(focusable = true)) {
        Column(Modifier.width(220.dp).popupSurface().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hue at full saturation and brightness is the pane's base fill.
            val hueColor = hsbToColor(state.hue, 1f, 1f)
            // The pane's measured size is kept in paneSize and passed to the saturation gesture
            // handler.
            Canvas(
                Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(6.dp))
                    .onSizeChanged { paneSize.value = it.toSize() }
                    .pointerInput(state) { awaitEachGesture { trackSaturationGesture(state, paneSize, onPreview, hexText, onCommit, hexPending) } },
            ) {
                drawRect(hueColor)
                // A white-to-transparent wash across the width supplies saturation, which rises
                // from left to right.
                drawRect(Brush.horizontalGradient(listOf(Color.White, Color.Transparent)))
                // A transparent-to-black wash down the height supplies brightness, which falls
                // from top to bottom.
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                // The marker sits at (saturation × width, (1 − brightness) × height); on a 200×120
                // pane, s = 0.25 and b = 1 put it at (50, 0).
                drawCircle(Color.White, 5.dp.toPx(), Offset(state.saturation * size.width, (1f - state.brightness) * size.height), style = Stroke(2.dp.toPx()))
            }
            Canvas(
                Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp))
                    .pointerInput(state) { awaitEachGesture { trackHueGesture(state, onPreview, hexText, onCommit, hexPending) } },
            ) {
                // Seven stops at 0, 60, … 360 degrees, so the bar starts and ends on the same red.
                drawRect(Brush.horizontalGradient((0..6).map { hsbToColor(it * 60f, 1f, 1f) }))
                // The thumb's x is hue / 360 × width, so hue 180 sits at the middle.
                drawCircle(Color.White, size.height / 2f, Offset(state.hue / 360f * size.width, size.height / 2f), style = Stroke(2.dp.toPx()))
            }
            Canvas(
                Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp))
                    .pointerInput(state) { awaitEachGesture { auraCustomPopoverGesture(state, onPreview, hexText, onCommit, hexPending) } },
            ) {
                val opaque = hsbToColor(state.hue, state.saturation, state.brightness)
                // The strip fades from the current colour at zero alpha to the same colour fully
                // opaque.
                drawRect(Brush.horizontalGradient(listOf(opaque.copy(alpha = 0f), opaque)))
                drawCircle(Color.White, size.height / 2f, Offset(state.alpha * size.width, size.height / 2f), style = Stroke(2.dp.toPx()))
            }
            // maxLength 9 fits "#AARRGGBB"; each keystroke marks the text pending, and Done
            // commits it.
            TextField(
                value = hexText.value,
                onChange = { hexText.value = it; hexPending.value = true },
                modifier = Modifier.fillMaxWidth(),
                size = ControlSize.Compact,
                maxLength = 9,
                onDone = { commitHex.value() },
            )
        }
    }
}

/** [argb] as hue (0-360), saturation and brightness (0-1). */
internal fun argbToHsb(argb: Int): FloatArray {
    // Each channel is shifted and masked to 0–255; the alpha byte is ignored.
    val hsb = java.awt.Color.RGBtoHSB(argb shr 16 and 0xFF, argb shr 8 and 0xFF, argb and 0xFF, null)
    // The hue from RGBtoHSB is a 0–1 fraction and is scaled here to degrees.
    return floatArrayOf(hsb[0] * 360f, hsb[1], hsb[2])
}

/**
 * Inputs are clamped, so an out-of-range value reaching Color.hsv becomes its nearest limit.
 */
internal fun hsbToColor(hue: Float, saturation: Float, brightness: Float): Color =
    Color.hsv(hue.coerceIn(0f, 360f), saturation.coerceIn(0f, 1f), brightness.coerceIn(0f, 1f))

/**
 * Alpha is clamped to 0–1 before the copy is packed to ARGB.
 */
internal fun Color.toArgb(alpha: Float): Int = copy(alpha = alpha.coerceIn(0f, 1f)).toArgb()

/** Shows the picker's colour in the hex field and hands it to [onPreview]. */
internal fun emitPreview(state: AuraPickerState, onPreview: (Int) -> Unit, hexText: MutableState<String>) {
    val argb = state.currentArgb()
    // This overwrites whatever text was in the field with the previewed colour.
    hexText.value = hexOf(argb)
    onPreview(argb)
}

/** Hands the picker's colour to [onCommit] unless it was the last one committed; the hex field's text is settled. */
internal fun emitCommit(state: AuraPickerState, onCommit: (Int) -> Unit, hexPending: MutableState<Boolean>) {
    // Cleared before the duplicate check, so re-entering the same colour still settles the field.
    hexPending.value = false
    val argb = state.currentArgb()
    // A colour equal to the last one committed is dropped; releasing a drag where it began calls
    // onCommit once at most.
    if (argb == state.lastEmitted) return
    state.lastEmitted = argb
    onCommit(argb)
}

internal fun auraCustomPopoverEmitPreview(state: AuraPickerState, onPreview: (Int) -> Unit, hexText: MutableState<String>) =
    emitPreview(state, onPreview, hexText)

internal fun auraCustomPopoverEmitCommit(state: AuraPickerState, onCommit: (Int) -> Unit, hexPending: MutableState<Boolean>) =
    emitCommit(state, onCommit, hexPending)

/**
 * Eight zero-padded upper-case digits, alpha first; 0xFF3FD0FF gives "#FF3FD0FF".
 */
private fun hexOf(argb: Int): String = "#%08X".format(argb)

/** "#RRGGBB" (opaque) or "#AARRGGBB", the # optional; null for anything else. */
private fun parseHex(text: String): Int? {
    val digits = text.trim().removePrefix("#")
    // Parsed as a Long so eight digits above 0x7FFFFFFF still fit, then narrowed to Int; empty or
    // non-hex text returns null.
    val value = digits.toLongOrNull(16)?.toInt() ?: return null
    return when (digits.length) {
        // Six digits get an opaque alpha byte, so "3FD0FF" becomes 0xFF3FD0FF.
        6 -> value or (0xFF shl 24)
        8 -> value
        else -> null
    }
}
