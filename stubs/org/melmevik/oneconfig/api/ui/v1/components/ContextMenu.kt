// Stand-in for OneConfig's context menu popup (the maker's library, not served): while open, the
// caller's rows on the menu surface at offset from the anchor; a click outside, or Escape, dismisses it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ContextMenu(open: Boolean, offset: IntOffset, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    if (!open) return
    EscapeCloses(onDismiss)
    val theme = OneConfigTheme.current
    Popup(offset = offset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Column(Modifier.width(220.dp).background(theme.surface, theme.popupShape).padding(4.dp), content = content)
    }
}
