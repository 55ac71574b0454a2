// Stand-in for the maker's Compose canvas over the game's frame (org.melmevik.compose, not served):
// a Compose Canvas drawing onto a Skia canvas, in framebuffer pixels.
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asComposeCanvas

class PolyCanvas(skia: org.jetbrains.skia.Canvas) : Canvas by skia.asComposeCanvas()
