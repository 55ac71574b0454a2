package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// Horizontal gap between a key's edge and its label.
private val LegendPad = 0.dp

/**
 * Without a provider, legends read a fresh WordFit().
 */
private val LocalWordFit: ProvidableCompositionLocal<WordFit> = compositionLocalOf { WordFit() }

/** One key's legend. Word labels take their font size from the current word fit. */
@Composable
internal fun KeyLegend(label: String, state: KeyState) {
    val theme = OneConfigTheme.current
    // Single-character labels keep the caption's own size. Anything longer counts as a word and
    // follows the shared fit.
    val word = label.length > 1
    val base = theme.typography.captionMedium
    val fit = LocalWordFit.current
    Box(Modifier
        .fillMaxSize()
        .padding(horizontal = LegendPad), contentAlignment = Alignment.Center) {
        // Free keys draw at 70% alpha. Only word labels take the fit's font size and a layout
        // callback; remember(fit) keeps one callback per fit, so it is rebuilt only when the fit
        // changes.
        Text(
            label,
            maxLines = 1,
            softWrap = false,
            color = if (state == KeyState.Free) theme.textColor.copy(alpha = 0.7f) else theme.textColor,
            style = if (word) base.copy(fontSize = fit.sp.sp)
                else base,
            onTextLayout = if (word) remember(fit) { { keyLegendTextLayout(fit, it) } } else null,
        )
    }
}

// The per-state hover text: what the slot is and, for bound keys, how many binds use it.

internal fun stateText(t: KeyTarget): String = when (t.state) {
    KeyState.Free -> "Free. Nothing uses this key yet."
    KeyState.Conflict -> "Some of these clash"
    // Exactly one row reads as singular; three rows give "Used by 3 key binds".
    KeyState.Bound -> if (t.rows.size == 1) "Used by 1 key bind" else "Used by ${t.rows.size} key binds"
}

/** Wraps a key cap so hovering it names the slot. */
@Composable
internal fun KeyTooltip(target: KeyTarget, content: @Composable () -> Unit) {
    TooltipBox(
        tooltip = { keyTooltipBody(target) },
        widthDp = 360.dp,
        content = content,
    )
}
