package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.emoji.EmojiRegistry
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface

/**
 * A button that opens the emoji picker above it: the emoji table's glyphs in a grid, the hovered
 * one's `:shortcode:` below; a pick hands [onEmojiPicked] its shortcode (alias) and closes the
 * picker. Without the emoji table there is nothing to pick, and no button.
 */
@Composable
fun EmojiPickerButton(onEmojiPicked: (alias: String) -> Unit, modifier: Modifier = Modifier) {
    if (!EmojiRegistry.enabled()) return
    AnchoredPopupButton("face-smile", "Emoji", modifier, Placement.AboveEnd, 6.dp) { close ->
        EmojiPickerPanel(EmojiRegistry.entries) { entry ->
            onEmojiPicked(entry.shortcode)
            close()
        }
    }
}

@Composable
private fun EmojiPickerPanel(items: List<EmojiRegistry.EmojiEntry>, pick: (EmojiRegistry.EmojiEntry) -> Unit) {
    val hovered = remember { mutableStateOf<EmojiRegistry.EmojiEntry?>(null) }
    Column(Modifier.width(EMOJI_CELL * EMOJI_COLUMNS + 12.dp).popupSurface().padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        LazyVerticalGrid(GridCells.Fixed(EMOJI_COLUMNS), Modifier.fillMaxWidth().height(EMOJI_CELL * 6), rememberLazyGridState()) {
            items(items.size) { index -> EmojiPickerGridCell(items, pick, hovered)(this, index) }
        }
        Text(hovered.value?.let { ":${it.shortcode}:" } ?: "Pick an emoji", color = OneConfigTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

private const val EMOJI_COLUMNS = 8
private val EMOJI_CELL = 32.dp

/** The emoji whose cell the pointer entered last, so a late exit of another cell is ignored. */
private var lastEnteredEmoji: EmojiRegistry.EmojiEntry? = null

/** The picker's hover setter: [item] is the hovered emoji, or null once the pointer left it. */
internal fun setHoveredEmoji(hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>, item: EmojiRegistry.EmojiEntry?) {
    // A late exit of the cell left keeps the entry of the one entered since.
    if (item != null || hoveredDelegate.value != null) hoveredDelegate.value = item
}

/** One emoji of the picker: its glyph (from the atlas, else as text), lit while hovered; a click picks it. */
@Composable
internal fun EmojiCell(entry: EmojiRegistry.EmojiEntry, onHover: (EmojiRegistry.EmojiEntry?) -> Unit, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    LaunchedEffect(interaction) {
        snapshotFlow { hovered }.drop(1).collect {
            if (it) { lastEnteredEmoji = entry; onHover(entry) }
            else if (lastEnteredEmoji == entry) { lastEnteredEmoji = null; onHover(null) }
        }
    }
    Box(
        Modifier.size(EMOJI_CELL).clip(OneConfigTheme.shape(6.dp))
            .background(if (hovered) OneConfigTheme.accent.copy(alpha = 0.25f) else Color.Transparent)
            .hoverable(interaction).oneConfigClickable(":${entry.shortcode}:", onClick).padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (EmojiAtlas.bitmap != null && EmojiAtlas.cellOf(entry.glyph) != null) EmojiGlyph(entry.glyph, Modifier.fillMaxSize())
        else Text(entry.glyph, maxLines = 1)
    }
}
