// Stand-in for the maker's node modifier (org.melmevik.compose, not served): a chain of size,
// padding, clip and alignment for a node, kept as the Compose modifier it stands for. The companion
// is the empty chain.
package org.melmevik.compose.composables

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import org.melmevik.compose.layout.PolyAlign

open class PolyModifier internal constructor(val modifier: Modifier) {
    companion object : PolyModifier(Modifier)
}

/** Places the node at [align] in the space its parent gives it. */
fun PolyModifier.align(align: PolyAlign) = PolyModifier(modifier.wrapContentSize(align.alignment))

fun PolyModifier.size(width: Float, height: Float) = PolyModifier(modifier.size(width.dp, height.dp))

fun PolyModifier.padding(left: Float, top: Float, right: Float, bottom: Float) =
    PolyModifier(modifier.padding(left.dp, top.dp, right.dp, bottom.dp))

/** Clips the node's content to its bounds. */
fun PolyModifier.clip() = PolyModifier(modifier.clipToBounds())
