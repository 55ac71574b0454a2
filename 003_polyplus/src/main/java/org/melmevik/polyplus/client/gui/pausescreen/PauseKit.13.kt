package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.trackScreenFocus
import org.melmevik.polyplus.client.gui.wrapTabFocus
import org.melmevik.polyplus.compat.LinkedModMenus

/** Margin kept between the popup and the screen edges. */
private val POPUP_EDGE: Dp = PopupEdgeBase

/** Content of the "more" popup: the bounded, focus-trapping panel. */
@Composable
private fun morePopupContent(screen: OneClientPauseScreen, first: FocusRequester, routes: Boolean, keyboard: Boolean) {
    MorePanel(
        screen,
        Modifier
            // Bound the popup height so it stays within the screen.
            .heightIn(max = popupMaxHeight(POPUP_EDGE))
            .blockPointer()
            .trackScreenFocus()
            .wrapTabFocus()
            .focusRequester(first)
            .focusGroup(),
        routes,
    )
    // Move focus into the panel when it was opened from the keyboard.
    if (keyboard) {
        // Keyed on Unit, so focus is requested once when the panel enters composition, not on
        // every recomposition; the effect runs after composition, once the requester is attached
        // to the panel.
        LaunchedEffect(Unit) { first.requestFocus() }
    }
}

/** One row per linked mod menu; [close] runs once an entry has been used. */
@Composable
private fun ColumnScope.morePanelContent(linked: List<LinkedModMenus.Entry>, close: () -> Unit) {
    // Rows follow the order of linked; an empty list leaves the panel without rows. Every row
    // shares the same close callback.
    linked.forEach { LinkedEntry(it, close) }
}

@Composable
private fun morePanelLogo(logo: ImageBitmap) {
    ModMenuLogo(logo, socialTextPrimary)
}
