// Stand-in for the maker's node alignment (org.melmevik.compose, not served): where a node sits in
// the space its parent gives it, as the Compose alignment it stands for.
package org.melmevik.compose.layout

import androidx.compose.ui.Alignment

enum class PolyAlign(val alignment: Alignment) {
    TopLeft(Alignment.TopStart),
    Left(Alignment.CenterStart),
    Center(Alignment.Center),
    Right(Alignment.CenterEnd),
}
