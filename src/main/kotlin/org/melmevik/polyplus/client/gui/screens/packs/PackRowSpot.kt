package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.geometry.Rect

/** A row's bounds, and whether it is fixed in place. */
internal class PackRowSpot(val rect: Rect, val fixed: Boolean)
