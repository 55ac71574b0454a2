package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.card

/** A world page: its content, then its button row, stacked over the whole shell panel. */
@Composable
fun WorldContentColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(WorldKit.Gap), content = content)

/** The gap between two sections of a world page. */
@Composable
fun SectionSpace() = Spacer(Modifier.height(WorldKit.SectionGap - WorldKit.Gap))

/** A section of a world page under its [title], and its [description] where it has one. */
@Composable
fun WorldBlock(title: String, description: String? = null, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader(title)
        description?.let { Text(it, color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small) }
        content()
    }

/** [items] in rows of [columns] equal cells, each drawn by [cell]; the last row's free cells stay empty. */
@Composable
fun <T> ChoiceGrid(items: List<T>, columns: Int, cell: @Composable (T) -> Unit) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(WorldKit.Gap)) {
        for (row in items.chunked(columns)) {
            Row(Modifier.fillMaxWidth().height(CHOICE_HEIGHT), horizontalArrangement = Arrangement.spacedBy(WorldKit.Gap)) {
                for (item in row) Box(Modifier.weight(1f).fillMaxHeight()) { cell(item) }
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }

/** A card to pick: its [icon] over its [title] and [subtitle], outlined while [selected]. */
@Composable
fun ChoiceCard(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, icon: @Composable () -> Unit) {
    val theme = OneConfigTheme.current
    Column(
        modifier.clip(RoundedCornerShape(WorldKit.CardRadius)).card(WorldKit.CardRadius, selected).clickable(onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Text(title, color = theme.textColor, style = theme.typography.bodyMedium, maxLines = 1)
        Text(subtitle, color = theme.textColorSecondary, style = theme.typography.small, maxLines = 1)
    }
}

private val CHOICE_HEIGHT = 112.dp

/** [actions] in one card, a row each: icon, label and detail, in the danger colour where the action is dangerous; a disabled one is faded and takes no click. */
@Composable
fun ActionGroup(actions: List<WorldAction>) {
    val theme = OneConfigTheme.current
    Column(Modifier.fillMaxWidth().card(WorldKit.CardRadius).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for (action in actions) {
            val ink = if (action.danger) theme.error else theme.textColor
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(enabled = action.enabled, onClick = action.onClick)
                    .alpha(if (action.enabled) 1f else theme.disabledAlpha).padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("assets/polyplus/mainmenu/${action.icon}.svg", ink, Modifier.size(18.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(action.label, color = ink, style = theme.typography.body)
                    action.detail?.let { Text(it, color = theme.textColorSecondary, style = theme.typography.small) }
                }
            }
        }
    }
}

/** A world's icon, [size] square: its [image], or a plain tile when it has none; a hardcore world's is edged in the danger colour. */
@Composable
fun WorldTile(image: ImageBitmap?, size: Dp, hardcore: Boolean) {
    val theme = OneConfigTheme.current
    val shape = RoundedCornerShape(WorldKit.TileRadius)
    val tile = Modifier.size(size).clip(shape).let { if (hardcore) it.border(2.dp, theme.error, shape) else it }
    if (image != null) Image(image, contentDescription = null, modifier = tile)
    else Box(tile.background(theme.cardSecondary))
}
