// Stand-in for OneConfig's item icon (the maker's library, not served): the game draws an item's
// sprite; the stand-in has no item art, so it shows a plain placeholder: a rounded tile in a colour
// made from the item's id, with the initial of its name.
package org.melmevik.oneconfig.internal.ui.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** The icon of the item with id [item] ("namespace:path"). */
@Composable
fun ItemIcon(item: String, modifier: Modifier = Modifier) {
    val name = item.substringAfter(':')
    val hue = (name.hashCode() and 0x7fffffff) % 360
    Box(modifier.background(Color.hsl(hue.toFloat(), 0.45f, 0.35f), RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White, style = OneConfigTheme.current.typography.label)
    }
}
