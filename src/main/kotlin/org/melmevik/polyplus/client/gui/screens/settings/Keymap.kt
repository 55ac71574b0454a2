package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

private const val MenuKey = "application"
private const val DecimalKey = "keypad.decimal"

private val MaxUnit = 46.dp

private val MinUnit = 26.dp

private val KeyGap = 4.dp

private val CasePadding = 14.dp

private val LegendPad = 4.dp

private const val MAX_WORD_SP = 12f

private const val MIN_WORD_SP = 7f

private val NumberRow = listOf("grave.accent", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "minus", "equal")

private val TopRow = listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "left.bracket", "right.bracket")

private val HomeRow = listOf("a", "s", "d", "f", "g", "h", "j", "k", "l", "semicolon", "apostrophe")

private val BottomRow = listOf("z", "x", "c", "v", "b", "n", "m", "comma", "period", "slash")

private const val BLOCK_GAP = 0.6f

private val NavBlock = block(3f) {
    it += KeySpec("print.screen"); it += KeySpec("scroll.lock"); it += KeySpec("pause", shape = KeyShape.ExitSlot())
    it += KeySpec("insert"); it += KeySpec("home"); it += KeySpec("page.up")
    it += KeySpec("delete"); it += KeySpec("end"); it += KeySpec("page.down")
    it += KeySpec.NoKey
    it += KeySpec.NoKey; it += KeySpec("up", shape = KeyShape.ArrowCap); it += KeySpec.NoKey
    it += KeySpec("left"); it += KeySpec("down"); it += KeySpec("right")
}

private val NumpadBlock = block(4f) {
    it += KeySpec("num.lock"); it += KeySpec("keypad.divide"); it += KeySpec("keypad.multiply"); it += KeySpec("keypad.subtract")
    it += KeySpec("keypad.7"); it += KeySpec("keypad.8"); it += KeySpec("keypad.9"); it += KeySpec("keypad.add", 1, 2)
    it += KeySpec("keypad.4"); it += KeySpec("keypad.5"); it += KeySpec("keypad.6")
    it += KeySpec("keypad.1"); it += KeySpec("keypad.2"); it += KeySpec("keypad.3"); it += KeySpec("keypad.enter", 1, 2)
    it += KeySpec("keypad.0", 2, 1); it += KeySpec(DecimalKey)
}

private val LocalKeymapView = staticCompositionLocalOf<KeymapView?> { null }

private val LocalWordFit = staticCompositionLocalOf { WordFit(11f) }

private fun block(width: Float, build: (MutableList<KeySpec>) -> Unit): KeyBlock {
    val keys = mutableListOf<KeySpec>()
    build(keys)
    return KeyBlock(width, keys)
}

private fun mainBlock(layout: KeymapLayout): KeyBlock = block(15f) {
    fun ascii(description: String): KeySpec {
        // Null when the layout prints nothing here, which leaves the key unlabelled.
        val printed = KeyLayouts.printed(layout, description)
        return KeySpec(description, label = printed?.uppercase())
    }

    it += NumberRow.map { key ->
        if (key == NumberRow.first()) KeySpec(key, label = "~") else ascii(key)
    }
    it += TopRow.map(::ascii)
    it += HomeRow.map(::ascii)
    it += BottomRow.map(::ascii)
    it += KeySpec(MenuKey, label = "≣", lightLabel = true)
    it += KeySpec("space", label = "Space", width = 3.2f)
}

private fun blockSets(layout: KeymapLayout): List<List<KeyBlock>> {
    val main = mainBlock(layout)
    // Kept in descending width order, which the first-fit search in Keymap relies on.
    return listOf(listOf(main, NavBlock, NumpadBlock), listOf(main, NavBlock), listOf(main))
}

/**
 * Gaps go only between blocks, so size - 1. Main, nav and numpad give 15 + 3 + 4 + 0.6 * 2 = 23.2.
 */
private fun List<KeyBlock>.totalWidth() = sumOf { it.width.toDouble() }.toFloat() + BLOCK_GAP * (size - 1)

private const val KEYBOARD_HEIGHT = 6.25f

private const val MOUSE_WIDTH = 3.4f

private const val MOUSE_GROW = 1.2f

private const val TOOLTIP_ROWS = 5

private const val KEYBOARD_PREFIX = "key.keyboard."

private const val MOUSE_PREFIX = "key.mouse."

fun keymapLabel(keyId: String): String {
    val name = keyId.removePrefix(KEYBOARD_PREFIX)
    when (keyId) {
        "key.mouse.middle" -> return "Middle click"
        "key.mouse.left" -> return "Left click"
        "key.mouse.right" -> return "Right click"
        "key.mouse.4" -> return "Back button"
        "key.mouse.5" -> return "Forward button"
    }
    // A blank or missing platform label falls back to the id minus the keyboard prefix. Mouse ids
    // not listed above keep their full id.
    return KeyBindsPlatform.keyLabel(keyId)?.takeIf { it.isNotBlank() } ?: name
}

internal fun detectLayout(): KeymapLayout {
    // Legend the active system layout prints on the key at a QWERTY position
    fun printed(position: String) = KeyBindsPlatform.keyLabel("$KEYBOARD_PREFIX$position")?.uppercase()

    // Legends are checked before the locale, so a layout the platform actually reports wins over
    // the locale guess.
    if (printed("q") == "A") return KeymapLayout.Azerty
    if (printed("y") == "Z") return KeymapLayout.Qwertz
    if (printed("e") == ".") return KeymapLayout.Dvorak
    if (printed("s") == "R") return KeymapLayout.Colemak
    // Reached only when no legend above matched, including when the platform returns no label.
    val locale = Locale.getDefault()
    if (locale.language == "fr" && locale.country != "CA") return KeymapLayout.Azerty
    if (locale.language == "de" || locale.country in setOf("DE", "AT", "CH")) return KeymapLayout.Qwertz
    if (locale.country in setOf("GB", "IE")) return KeymapLayout.UkQwerty
    return KeymapLayout.UsQwerty
}

@Composable
fun Keymap(rows: List<KeyBindRow>, selected: String?,
           onSelect: (String) -> Unit, showFree: Boolean, onShowFree: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // Maps every id of each bound row to its rows. Several rows on one key share a list, and a row
    // with several ids appears under each of them.
    val index = remember(rows) { rows.filterNot { it.unbound }.flatMap { r -> r.allIds.map { it to r } }.groupBy({ it.first }, { it.second }) }
    // Auto means no stored choice, so the detected layout is shown and tagged as detected.
    val auto = KeymapStore.layout == null
    val layout = KeymapStore.layout ?: KeymapStore.detected
    val view = KeymapView(index, selected, showFree, onSelect)
    val mouseTargets = listOf("left", "right", "middle", "4", "5").map {
        val id = "$MOUSE_PREFIX$it"
        KeyTarget(id, keymapLabel(id), index[id].orEmpty())
    }
    // Remembered so reported sizes survive recomposition. Without a provider, LocalWordFit starts
    // at 11 sp.
    val fit = remember { WordFit(MAX_WORD_SP) }
    CompositionLocalProvider(
        LocalKeymapView provides view,
        LocalWordFit provides fit,
    ) {
        BoxWithConstraints(modifier) {
            val sets = blockSets(layout)
            // Widest arrangement whose keys still reach the minimum size
            val blocks = sets.firstOrNull { maxWidth / (it.totalWidth() + BLOCK_GAP + MOUSE_WIDTH) >= MinUnit } ?: sets.last()
            // Worked example: all three blocks give 23.2 units, plus 0.6 gap and 3.4 mouse column,
            // so 27.2 units. At 1000 dp that is about 36.8 dp per unit, and MinUnit is met from
            // about 707 dp.
            val unit = (maxWidth / (blocks.totalWidth() + BLOCK_GAP + MOUSE_WIDTH)).coerceIn(MinUnit, MaxUnit)
            val style = TextStyle(fontSize = fit.sp)
            Column(verticalArrangement = Arrangement.spacedBy(KeyGap)) {
                Row(horizontalArrangement = Arrangement.spacedBy(unit * BLOCK_GAP)) {
                    for (block in blocks) {
                        Box(Modifier.size(unit * block.width, unit * KEYBOARD_HEIGHT)) { KeyBlockCaps(block, unit, style) }
                    }
                    Column(Modifier.width(unit * MOUSE_WIDTH), verticalArrangement = Arrangement.spacedBy(KeyGap)) {
                        for (target in mouseTargets) {
                            BasicText(target.label, style = style)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
                    BasicText(if (auto) "${layout.name} (detected)" else layout.name, style = style)
                    BasicText("${index.size} bound keys", style = style)
                    BasicText(
                        if (showFree) "Hide free keys" else "Show free keys",
                        Modifier.clickable { onShowFree(!showFree) },
                        style = style,
                    )
                }
            }
        }
    }
}

private data class KeyBlock(val width: Float, val keys: List<KeySpec>)

/** A key of a block at its place: [x] units from the block's left, in row [row] from its top. */
private class PlacedKey(val spec: KeySpec, val x: Float, val row: Int)

/**
 * The block's keys, row by row over its width: a key takes the next free place of its row (a key
 * [KeySpec.h] rows tall keeps its place in the rows below), a character row and the bottom row start
 * rows of their own, and a gap opening a row that a gap follows leaves the row empty.
 */
private fun KeyBlock.placed(): List<PlacedKey> {
    val rowStarts = setOf(NumberRow.first(), TopRow.first(), HomeRow.first(), BottomRow.first(), MenuKey)
    val held = HashMap<Int, MutableSet<Float>>()
    val placed = ArrayList<PlacedKey>()
    var row = 0
    var x = 0f
    fun skipHeld() { while (x in held[row].orEmpty()) x += 1f }
    for ((i, key) in keys.withIndex()) {
        skipHeld()
        if (x > 0f && (key.id in rowStarts || x + key.width > width)) {
            row++
            x = 0f
            skipHeld()
        }
        if (key == KeySpec.NoKey && x == 0f && keys.getOrNull(i + 1) == KeySpec.NoKey) {
            row++
            continue
        }
        if (key != KeySpec.NoKey) placed += PlacedKey(key, x, row)
        for (below in 1 until key.h) for (cell in 0 until key.w) held.getOrPut(row + below) { HashSet() } += x + cell
        x += key.width
    }
    return placed
}

/**
 * The block's key caps, its rows at the block's bottom: each cap names its key and shows whether
 * key binds use it (a clash in the error colour), the picked key outlined; a click picks the key.
 */
@Composable
private fun KeyBlockCaps(block: KeyBlock, unit: Dp, style: TextStyle) {
    val theme = OneConfigTheme.current
    val view = LocalKeymapView.current
    val keys = remember(block) { block.placed() }
    val top = unit * (KEYBOARD_HEIGHT - (keys.maxOfOrNull { it.row + it.spec.h } ?: 0))
    for (key in keys) {
        val id = KEYBOARD_PREFIX + key.spec.id
        val target = KeyTarget(id, key.spec.label ?: keymapLabel(id), view?.index?.get(id).orEmpty())
        val face = when (target.state) {
            KeyState.Conflict -> theme.error
            KeyState.Bound -> theme.primary
            KeyState.Free -> if (view?.showFree == true) theme.primary.copy(alpha = 0.35f) else theme.control
        }
        val outline = if (view?.selected == id) theme.textColor else theme.borderColor
        Box(
            Modifier.offset(unit * key.x, top + unit * key.row).size(unit * key.spec.width - KeyGap, unit * key.spec.h - KeyGap)
                .background(face, theme.shapes.small).border(1.dp, outline, theme.shapes.small)
                .clickable { view?.onSelect?.invoke(id) },
            contentAlignment = Alignment.Center,
        ) {
            // Free keys' legends at 70%; a word's legend at the smallest word size.
            val ink = if (target.state == KeyState.Free) theme.textColor.copy(alpha = 0.7f) else theme.textColor
            BasicText(target.label, style = style.copy(color = if (key.spec.lightLabel) ink.copy(alpha = 0.5f) else ink,
                fontSize = if (target.label.length > 1) MIN_WORD_SP.sp else style.fontSize, textAlign = TextAlign.Center), maxLines = 2)
        }
    }
}

/**
 * One key of a block, laid row by row: [w] by [h] cells of the block's grid ([width] units for a
 * wider key such as the space bar). A null [label] leaves the key unlabelled; [NoKey] leaves a
 * cell empty.
 */
private data class KeySpec(
    val id: String,
    val w: Int = 1,
    val h: Int = 1,
    val shape: KeyShape? = null,
    val label: String? = null,
    val lightLabel: Boolean = false,
    val width: Float = w.toFloat(),
) {
    companion object {
        val NoKey = KeySpec("")
    }
}

/** Keys drawn in another form than a plain cap. */
private sealed interface KeyShape {
    /** The cap set apart at the end of its row. */
    class ExitSlot : KeyShape

    /** An arrow key's cap. */
    data object ArrowCap : KeyShape
}

/** What a layout prints on a key of the four character rows: its row's legend at the key's place. */
private object KeyLayouts {
    fun printed(layout: KeymapLayout, description: String): String? {
        val rows = listOf(NumberRow to layout.numberRow, TopRow to layout.topRow, HomeRow to layout.homeRow, BottomRow to layout.bottomRow)
        for ((row, legends) in rows) {
            val i = row.indexOf(description)
            // ISO layouts' bottom row opens with one more key, so its legends sit one place on.
            if (i >= 0) return legends.getOrNull(if (layout.iso && row === BottomRow) i + 1 else i)?.toString()
        }
        return null
    }
}

/**
 * One font size shared by every label: the narrowest size any line reported, or the initial size
 * before any report.
 */
private class WordFit(private val initial: Float) {
    private val widths = HashMap<Int, Float>()
    val sp: TextUnit
        get() = (widths.values.minOrNull() ?: initial).sp
    /**
     * Writes only on change, so repeated identical reports leave the map as it is.
     */
    fun report(line: Int, width: Float) {
        if (widths[line] != width) widths[line] = width
    }
}

private class KeymapView(val index: Map<String, List<KeyBindRow>>, val selected: String?,
                         val showFree: Boolean, val onSelect: (String) -> Unit)
