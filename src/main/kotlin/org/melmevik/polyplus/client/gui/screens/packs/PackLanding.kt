package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.geometry.Offset

/**
 * Where a set of moved packs landed, for selecting and showing it.
 *
 * @param item the pack to select, if any.
 * @param folder the destination folder, if any.
 * @param count how many packs landed.
 * @param into the destination, if any.
 */
class PackLanding(
    val ids: List<String>,
    val item: PackItem?,
    val folder: PackFolder?,
    val count: Int,
    val from: Offset,
    val into: String?,
)
