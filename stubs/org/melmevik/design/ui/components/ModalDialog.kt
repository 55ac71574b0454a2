// Stand-in for org.melmevik.design's modal dialog (the maker's library, not served): OneConfig's
// modal dialog holding a title, a body and a row of buttons, each drawn by the caller.
package org.melmevik.design.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ModalDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    body: @Composable () -> Unit,
    buttons: @Composable () -> Unit,
) = org.melmevik.oneconfig.api.ui.v1.components.ModalDialog(onDismissRequest, 380.dp) {
    title()
    body()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) { buttons() }
}

/** The dialog given its width, title slot, action row and outside-click choice (the cape order dialog). */
@Composable
fun ModalDialog(
    onDismiss: () -> Unit,
    width: Dp,
    title: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    dismissOnClickOutside: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) = org.melmevik.oneconfig.api.ui.v1.components.ModalDialog(
    onDismiss, width, dismissOnClickOutside = dismissOnClickOutside, title = title, actions = actions, content = content,
)
