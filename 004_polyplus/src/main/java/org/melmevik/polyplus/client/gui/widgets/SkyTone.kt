/*
 * Pairs a head color with a tail color, with no minute attached.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.graphics.Color

internal class SkyTone(val head: Color, val tail: Color)
