package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/**
 * The emoji images, one 48 x 48 cell per entry of [EmojiRegistry] in table order, [COLUMNS] to a
 * row. No emoji art ships with the mod, so each cell holds a plain placeholder: one solid disk.
 */
object EmojiAtlas {
    const val CELL = 48
    private const val COLUMNS = 32
    private val DISK = Color(0xFFF2C230)

    /** The atlas, or null while there is no emoji table. */
    val bitmap: ImageBitmap? by lazy {
        val count = EmojiRegistry.entries.size
        if (count == 0) return@lazy null
        val rows = (count + COLUMNS - 1) / COLUMNS
        ImageBitmap(minOf(count, COLUMNS) * CELL, rows * CELL).also { image ->
            val canvas = Canvas(image)
            val paint = Paint().apply { color = DISK }
            repeat(count) { i ->
                val cell = cellAt(i)
                canvas.drawCircle(Offset(cell.x + CELL / 2f, cell.y + CELL / 2f), CELL * 0.42f, paint)
            }
        }
    }

    /** The top-left corner of [glyph]'s cell, or null for a glyph the table lacks. */
    fun cellOf(glyph: String): IntOffset? = EmojiRegistry.indexOf(glyph).takeIf { it >= 0 }?.let(::cellAt)

    private fun cellAt(index: Int) = IntOffset(index % COLUMNS * CELL, index / COLUMNS * CELL)
}
