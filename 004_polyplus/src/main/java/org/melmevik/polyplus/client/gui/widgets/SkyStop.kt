/*
 * Holds a head and a tail color tied to one minute value.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.ui.graphics.Color

internal class SkyStop(val minute: Float, val head: Color, val tail: Color)
