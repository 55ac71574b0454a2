package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.focus.FocusRequester

/**
 * What a pack tile needs from its list in the dual-list editor: the session, the drag state, the
 * focus requester, every item, and the display flags, bundled into one value.
 */
internal class PackView(
    val session: PackSession,
    val drag: PackDragState,
    val focus: FocusRequester,
    val everything: List<PackItem>,
    val foldered: Boolean,
    val captions: Boolean,
)
