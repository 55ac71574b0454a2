/*
 * Builds a full keyboard picture as key rectangles measured in key units and draws it through one
 * Spacer modifier. Keymap fills three key lists (main, navigation, numpad) with RowBuilder cursors
 * and chooses ISO or ANSI rows from layout.iso. It wraps the lists in KeyBlocks and turns the
 * available width into a Dp-per-unit scale. Modifier.keymap turns that scale into pixels, places
 * the blocks left to right with gaps, and passes each key to seeding for its colour, press level,
 * legend and click.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isUnspecified
import org.melmevik.oneconfig.api.ui.v1.components.ArrowDirection

/**
 * Its 13 ids take labels by position from layout.numberRow, so the first character of that string
 * labels "grave".
 */
private val NumberRow = listOf("grave", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "minus", "equals")

/**
 * Its 12 ids use indices 0 to 11 of layout.topRow, and the ANSI branch reads index 12 for the
 * backslash key.
 */
private val TopRow = listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "left.bracket", "right.bracket")

private val HomeRow = listOf("a", "s", "d", "f", "g", "h", "j", "k", "l", "semicolon", "apostrophe")

private val BottomRow = listOf("z", "x", "c", "v", "b", "n", "m", "comma", "period", "slash")

/** A single key placed at a unit offset from the top-left of its block. */
private class KeySpec(
    val keyId: String,
    val label: String,
    val x: Float,
    val y: Float,
    val width: Float = 1f,
    val height: Float = 1f,
    val arrow: ArrowDirection? = null,
    val divider: Boolean = false,
)

/** A block of keys with its size in key units. */
private class KeyBlock(val keys: List<KeySpec>, val width: Float, val height: Float)

/** Lays keys out left to right along the row at [y]. */
private class RowBuilder(val y: Float, val keys: MutableList<KeySpec>) {
    // This is the row cursor in key units, starting at the block's left edge. key and gap move it,
    // and a KeySpec added straight to the list leaves it unchanged.
    var x = 0f
    fun key(
        keyId: String,
        label: String,
        width: Float = 1f,
        height: Float = 1f,
    ) {
        // The key goes into the caller's list, which is the buildList receiver, so keys appear in
        // the order they are laid out.
        keys += KeySpec(keyId, label, x, y, width, height)
        x += width
    }

    /** Advances the row by [width] units without placing a key. */
    fun gap(width: Float) {
        x += width
    }

    /** Lays [ids] out at width 1, labelled by the matching character of [labels] where present. */
    fun printed(
        ids: List<String>,
        labels: String = "",
    ) = ids.forEachIndexed { i, id -> key(id, labels.getOrNull(i)?.toString() ?: prettyKeyName(id)) }
}

/** Draws a keyboard labelled from [layout], scaled to fit the available width. */
@Composable
fun Keymap(
    modifier: Modifier = Modifier,
    highlightedKey: String?,
    layout: KeymapLayout,
    defaultColor: (() -> Color?)? = null,
    highlightColor: (() -> Color?)? = null,
    pressedHighlight: (String) -> Boolean = { it == highlightedKey },
    keyLegend: ((String) -> Boolean)? = null,
    onKeyClick: ((String) -> Unit)? = null,
) {
    // BoxWithConstraints supplies maxWidth, from which the scale is derived.
    BoxWithConstraints(modifier) {
        val main =
            buildList {
                // The function row adds to 15 units: Esc 1, gap 1, three groups of 4 and two
                // half-unit gaps. The same total holds for every main row, such as 13 keys plus a
                // 2-unit Backspace.
                with(RowBuilder(0f, this)) {
                    key("escape", "Esc")
                    gap(1f)
                    for (i in 1..4) key("f$i", "F$i")
                    gap(0.5f)
                    for (i in 5..8) key("f$i", "F$i")
                    gap(0.5f)
                    for (i in 9..12) key("f$i", "F$i")
                }
                // Rows after the function row start at 1.25, which leaves a quarter-unit gap below
                // it, and each later row is one unit lower.
                with(RowBuilder(1.25f, this)) {
                    printed(NumberRow, layout.numberRow)
                    key("backspace", "Backspace", width = 2f)
                }
                if (layout.iso) {
                    with(RowBuilder(2.25f, this)) {
                        key("tab", "Tab", width = 1.5f)
                        printed(TopRow, layout.topRow)
                        gap(0.25f)
                        // An Enter key 2 units tall at y 2.25 covers the home row as well. The ISO
                        // home row adds to 1.75 + 11 + 1 = 13.75, which leaves its column free.
                        key("enter", "Enter", width = 1.25f, height = 2f) // spans two rows
                    }
                    with(RowBuilder(3.25f, this)) {
                        key("caps.lock", "Caps Lock", width = 1.75f)
                        printed(HomeRow + "backslash", layout.homeRow)
                    }
                    with(RowBuilder(4.25f, this)) {
                        key("left.shift", "Shift", width = 1.25f)
                        // "world.1" is the extra key left of z on ISO boards. The row adds to 1.25
                        // + 11 + 2.75 = 15.
                        printed(listOf("world.1") + BottomRow, layout.bottomRow)
                        key("right.shift", "Shift", width = 2.75f)
                    }
                } else {
                    with(RowBuilder(2.25f, this)) {
                        key("tab", "Tab", width = 1.5f)
                        printed(TopRow, layout.topRow)
                        // Inside with, add resolves to the buildList list, so this key has an
                        // explicit position. x 13.5 equals Tab 1.5 plus 12 keys, and the width of
                        // 1.5 ends the row at 15.
                        add(
                            // ends the row
                            KeySpec(
                                "backslash",
                                label = layout.topRow.getOrNull(12)?.toString() ?: "\\",
                                x = 13.5f,
                                y = 2.25f,
                                width = 1.5f,
                                divider = true,
                            ),
                        )
                    }
                    with(RowBuilder(3.25f, this)) {
                        key("caps.lock", "Caps Lock", width = 1.75f)
                        printed(HomeRow, layout.homeRow)
                        key("enter", "Enter", width = 2.25f)
                    }
                    with(RowBuilder(4.25f, this)) {
                        key("left.shift", "Shift", width = 2.25f)
                        printed(BottomRow, layout.bottomRow)
                        key("right.shift", "Shift", width = 2.75f)
                    }
                }
                with(RowBuilder(5.25f, this)) {
                    key("left.control", "Ctrl", width = 1.25f)
                    key("left.win", "Win", width = 1.25f)
                    key("left.alt", "Alt", width = 1.25f)
                    // The space bar is 6.25 wide, so the seven modifiers at 1.25 each make the row
                    // 8.75 + 6.25 = 15.
                    key("space", "", width = 6.25f)
                    key("right.alt", "Alt", width = 1.25f)
                    key("right.win", "Win", width = 1.25f)
                    key("application", "Menu", width = 1.25f)
                    key("right.control", "Ctrl", width = 1.25f)
                }
            }

        val nav =
            buildList {
                with(RowBuilder(0f, this)) {
                    key("print.screen", "PrtSc")
                    key("scroll.lock", "ScrLk")
                    key("pause", "Pause")
                }
                with(RowBuilder(1.25f, this)) {
                    key("insert", "Ins")
                    key("home", "Home")
                    key("page.up", "PgUp")
                }
                with(RowBuilder(2.25f, this)) {
                    key("delete", "Del")
                    key("end", "End")
                    key("page.down", "PgDn")
                }
                // arrow keys at fixed positions
                add(KeySpec("up", "Up", 1f, 4.25f, arrow = ArrowDirection.Up))
                add(KeySpec("left", "Left", 0f, 5.25f, arrow = ArrowDirection.Left))
                add(KeySpec("down", "Down", 1f, 5.25f, arrow = ArrowDirection.Down))
                add(KeySpec("right", "Right", 2f, 5.25f, arrow = ArrowDirection.Right))
            }

        val numpad =
            buildList {
                // The numpad starts at y 1.25, so its top row lines up with the number row.
                with(RowBuilder(1.25f, this)) {
                    key("num.lock", "Num")
                    key("keypad.divide", "/")
                    key("keypad.multiply", "*")
                    key("keypad.subtract", "-")
                }
                with(RowBuilder(2.25f, this)) {
                    key("keypad.7", "7")
                    key("keypad.8", "8")
                    key("keypad.9", "9")
                }
                with(RowBuilder(3.25f, this)) {
                    key("keypad.4", "4")
                    key("keypad.5", "5")
                    key("keypad.6", "6")
                }
                with(RowBuilder(4.25f, this)) {
                    key("keypad.1", "1")
                    key("keypad.2", "2")
                    key("keypad.3", "3")
                }
                // two-unit-tall keys
                add(KeySpec("keypad.add", "+", 3f, 2.25f, height = 2f))
                add(KeySpec("keypad.enter", "Enter", 3f, 4.25f, height = 2f))
                // bottom row
                add(KeySpec("keypad.0", "0", 0f, 5.25f, width = 2f))
                add(KeySpec("keypad.period", ".", 2f, 5.25f))
            }
        // Each block is declared 6 units tall with its own width. These widths drive both the
        // scale and the block spacing.
        val blocks = listOf(KeyBlock(main, width = 15f, height = 6f), KeyBlock(nav, width = 3f, height = 6f), KeyBlock(numpad, width = 4f, height = 6f))
        // the widths of the main, nav and numpad keyblocks + their separations
        val scale = maxWidth / (blocks.totalWidth() + 3.4f + 0.6f)

        Spacer(Modifier.keymap(blocks, scale, defaultColor, highlightColor, pressedHighlight, keyLegend, onKeyClick))
    }
}

private fun Modifier.keymap(
    blocks: List<KeyBlock>,
    scale: Dp,
    defaultColor: (() -> Color?)? = null,
    highlightColor: (() -> Color?)? = null,
    pressedHighlight: (String) -> Boolean = { false },
    keyLegend: ((String) -> Boolean)? = null,
    onKeyClick: ((String) -> Unit)? = null,
) = composed {
    // Until the scale is a positive, specified Dp, no key modifiers are added and the Spacer draws
    // nothing.
    if (scale.isUnspecified || scale.value <= 0f) return@composed this

    with(LocalDensity.current) {
        val s = scale.toPx()
        // left edge of each block in key units
        val blockLefts = FloatArray(blocks.size)
        // The first block starts 0.6 units in, and each later block starts 1.7 units after the
        // previous one ends. The left edges are 0.6, 0.6 + 15 + 1.7 = 17.3 and 17.3 + 3 + 1.7 =
        // 22.0.
        var gridX = 0.6f
        blocks.indices.forEach { b ->
            blockLefts[b] = gridX
            gridX += blocks[b].width + 1.7f // gap between blocks
        }
        // Each key is paired with the left edge of its block, so the per-key lambda below needs no
        // block index.
        val keys = blocks.flatMapIndexed { b, block -> block.keys.map { it to blockLefts[b] } }

        seeding(
            keys,
            key = { _, _, (k, _) -> k.keyId },
            onClick = onKeyClick?.let { callback -> { call -> callback(call.keyId) } },
        ) { (k, left), id, pressTarget ->
            val resvD =
                remember(defaultColor) {
                    // remember is keyed on the lambda instance, so a new defaultColor lambda
                    // rebuilds the derived state. A null lambda or a null result falls back to
                    // white at 0.18 alpha.
                    derivedStateOf { defaultColor?.invoke() ?: Color.White.copy(alpha = 0.18f) }.withGetValue(id.resvD, id)
                }
            val lightTarget by gameMouseLightTarget(k.keyId, id, 1.1f)
            // A non-null pressTarget takes precedence. Otherwise pressedHighlight gives 1 or 0,
            // and Keymap's default makes only highlightedKey count as pressed.
            val pressV = pressTarget ?: if (pressedHighlight(k.keyId)) 1f else 0f
            // Keys listed in id.highlightedKeys use id.highlightTarget in place of resvD.
            val fillColor =
                k.keyId
                    .takeIf { it in id.highlightedKeys }
                    ?.let { id.highlightTarget }
                    ?: resvD
            val highC =
                remember(highlightColor) {
                    // When highlightColor is null or returns null, the fixed yellow-green colour
                    // is used.
                    derivedStateOf { highlightColor?.invoke() ?: Color(0xFFD5E35A) }.withGetValue(id.highC, id)
                }

            // The order matters because padding is applied after size, so it insets inside the
            // key's scaled box. The drawing level adds the light score and the press level, then
            // clamps to 0 to 1, so 0.4 + 1 is drawn as 1.
            Modifier
                .offset((left * s).toDp(), (k.y * s).toDp())
                .size((k.width * s).toDp(), (k.height * s).toDp())
                .padding(lightTarget.pressDepth)
                .drawKeyBody(k, (lightTarget.score + pressV).coerceIn(0f, 1f), fillColor, highC)
                .baseline(k, id.legC, lightTarget.isLight, s, keyLegend)
        }
    }
}

/** Total width of the blocks in key units. */
private fun List<KeyBlock>.totalWidth(): Float = sumOf { it.width.toDouble() }.toFloat() + 2.3f
