// Stand-in for OneConfig's modal dialog (the maker's library, not served): a centred panel of the
// given width over a dimmed backdrop, both over the whole window, wherever the caller opens it; a
// click on the backdrop dismisses it when allowed.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ModalDialog(
    onDismiss: () -> Unit,
    width: Dp,
    scrollContent: Boolean = false,
    dismissOnClickOutside: Boolean = true,
    dismissOnOutsideClick: Boolean = dismissOnClickOutside,
    title: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val theme = OneConfigTheme.current
    Popup(OverWindow, properties = PopupProperties(focusable = true)) {
        Box(
            Modifier.fillMaxSize().background(theme.scrim)
                .clickable(remember { MutableInteractionSource() }, null, enabled = dismissOnOutsideClick, onClick = onDismiss)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(width).clip(RoundedCornerShape(10.dp)).background(theme.surface)
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                title?.invoke()
                content()
                if (actions != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), content = actions)
            }
        }
    }
}

/** Places a modal's layer at the window's top left, whatever composable opens it. */
private object OverWindow : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) = IntOffset.Zero
}

/** A modal dialog with the caller's header over its content and its footer row under it (the server edit form's). */
@Composable
fun ModalDialog(
    onDismiss: () -> Unit,
    width: Dp,
    header: @Composable () -> Unit,
    footer: @Composable RowScope.() -> Unit,
    fixedBodyHeight: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) = ModalDialog(onDismiss, width, scrollContent = fixedBodyHeight, title = header, actions = footer, content = content)

/**
 * A modal dialog with a title, the caller's content and a row of buttons (packed at the end, or
 * sharing the width), each drawn by the caller.
 */
@Composable
fun ModalDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    buttonLayout: DialogButtonLayout = DialogButtonLayout.End,
    width: Dp = 380.dp,
    content: @Composable ColumnScope.() -> Unit,
) = ModalDialog(onDismissRequest, width) {
    title()
    content()
    val arrangement = if (buttonLayout == DialogButtonLayout.Fill) Arrangement.spacedBy(8.dp) else Arrangement.spacedBy(8.dp, Alignment.End)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = arrangement, content = buttons)
}
