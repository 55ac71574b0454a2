package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.dp

private val CLASSIC_WIDTH = 408.dp

private val CLASSIC_BUTTON = 40.dp

private val CLASSIC_GAP = 8.dp

private val CLASSIC_EXTRAS_GAP = 24.dp

private val CLASSIC_EXTRA = 36.dp

private val CLASSIC_TITLE = 64.dp

private val CLASSIC_MARGIN = 20.dp

private val CLASSIC_CUSTOMIZE_DROP = 46.dp

private const val CLASSIC_ROWS = 5

private const val CLASSIC_DIM = 0.35f

private const val CLASSIC_RISE = 16f

private const val DANGER_REST = 0.1f

private const val DANGER_HOVER = 0.2f

/**
 * Picks the extra entries of the classic layout: up to two [PauseSlot.MORE] entries between the last
 * advancements/stats entry and the options entry, and, when there is no world entry, a [PauseSlot.MORE]
 * entry directly after options.
 */
internal fun classicLayout(entries: List<PauseEntry>): ClassicLayout {
    val game = entries.indexOfLast { it.slot == PauseSlot.ADVANCEMENTS || it.slot == PauseSlot.STATS }
    val options = entries.indexOfFirst { it.slot == PauseSlot.OPTIONS }
    // Requiring options after the last advancements/stats entry keeps the subList range valid, so
    // a missing or earlier options entry yields no extras.
    val help = if (game >= 0 && options > game) {
        entries.subList(game + 1, options).filter { it.slot == PauseSlot.MORE }.take(2)
    } else {
        emptyList()
    }
    // Without the options >= 0 check, a missing options entry (-1) would make options + 1 pick the
    // first entry.
    val beside = if (options >= 0 && entries.none { it.slot == PauseSlot.WORLD }) {
        // getOrNull yields null when options is the last entry.
        entries.getOrNull(options + 1)?.takeIf { it.slot == PauseSlot.MORE }
    } else {
        null
    }
    return ClassicLayout(help, beside)
}
