// Stand-in for org.melmevik.design's radial menu input modes (the maker's library, not served): the
// pointer aims and clicks, or the game steers the aim (mouse look, a stick) and settles it itself.
package org.melmevik.design.ui.components

enum class RadialMenuInput { Pointer, Steered }
