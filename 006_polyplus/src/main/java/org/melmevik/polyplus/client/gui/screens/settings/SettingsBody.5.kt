package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Packs [rows] into ordered [columns]-wide lines. A [SettingRow.wide] row takes a full line on
 * its own; narrow rows share lines. **Order is preserved.**
 */
fun lines(rows: List<SettingRow>, columns: Int): List<List<SettingRow>> {
    val out = mutableListOf<List<SettingRow>>()
    val pending = mutableListOf<SettingRow>()
    fun flush() {
        if (pending.isNotEmpty()) {
            // chunked needs columns of at least 1 or it throws, and a run's last line can be
            // shorter. With columns 2, narrow a, b, c, wide w, narrow d gives [a, b], [c], [w],
            // [d].
            out.addAll(pending.chunked(columns))
            pending.clear()
        }
    }
    for (row in rows) {
        if (row.wide) {
            // Flushing first keeps narrow rows that came before a wide row ahead of it.
            flush()
            out.add(listOf(row))
        } else {
            pending.add(row)
        }
    }
    // Emits any trailing narrow rows; empty input yields an empty list.
    flush()
    return out
}

/**
 * Wraps a row's interactive control in a scroll target for its [focusKey]: it brings that control
 * into view when [LocalSettingsFocus] points at it, paints an accent tint behind it while focused,
 * and clears the focus again after a while.
 */
@Composable
fun SettingsFocusTarget(focusKey: String, content: @Composable () -> Unit) {
    val focus = LocalSettingsFocus.current
    val focused = focus.key == focusKey
    // Remembered so the Box keeps the same requester across recompositions.
    val requester = remember { BringIntoViewRequester() }

    if (focused) {
        // Keyed on Unit, so the effect starts once per focused stretch and is cancelled when the
        // row stops being focused.
        LaunchedEffect(Unit) {
            // Wait briefly, scroll the row into view, then drop the focus if it is still ours.
            delay(150)
            requester.bringIntoView()
            delay(2500)
            if (focus.key == focusKey) focus.key = null
        }
    }

    val theme = OneConfigTheme.current
    val bg = if (focused) {
        Modifier.background(
            color = OneConfigTheme.accent.copy(alpha = 0.14f),
            shape = theme.sideBarNavigationEntryShape,
        )
    } else {
        Modifier
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .then(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Focus key for an action button. */
fun actionFocusKey(key: String): String = "action:$key"

@Composable
fun SettingControl(row: SettingRow, changed: () -> Unit) {
    SettingsFocusTarget(focusKey = row.key) {
        SettingControlContent(row, changed)
    }
}
