// Stand-in for OneConfig's confirmation dialog (the maker's library, not served): a modal dialog
// with a title, its text, a confirm button (red when destructive) and a cancel button; a
// perpetual dialog isn't dismissed by a click outside it. The callers name the text, the labels
// and the handlers in more than one way; each name is a parameter.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun ConfirmDialog(
    title: String,
    text: String? = null,
    confirmText: String? = null,
    cancelText: String? = null,
    icon: String? = null,
    destructive: Boolean = false,
    perpetual: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    message: String? = null,
    body: String? = null,
    confirmLabel: String? = null,
    onCancel: (() -> Unit)? = null,
    logo: String? = null,
    alternateLabel: String? = null,
    danger: Boolean = false,
    confirmStyle: ControlStyle? = null,
    dismissOnOutsideClick: Boolean = !perpetual,
    bodyText: String? = null,
    dismissLabel: String? = null,
    confirmIcon: String? = null,
    // Whether the body ends in an element of its own; the stand-in's buttons always sit below it.
    contentHasTrailing: Boolean = false,
    cancelLabel: String? = null,
) {
    val cancel = onDismiss ?: onCancel ?: {}
    ModalDialog(cancel, 360.dp, dismissOnClickOutside = dismissOnOutsideClick) {
        val theme = OneConfigTheme.current
        val mark = icon ?: logo
        if (mark != null) Text(mark.substringAfterLast('/').take(1).uppercase(), color = theme.mutedText, style = theme.typography.title)
        DialogTitle(title)
        val line = text ?: message ?: body ?: bodyText
        if (line != null) Text(line, color = theme.textColorSecondary)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
            TextButton(alternateLabel ?: cancelText ?: dismissLabel ?: cancelLabel ?: "Cancel", cancel, style = ControlStyle.Secondary)
            val style = confirmStyle ?: if (destructive || danger) ControlStyle.DangerFilled else ControlStyle.Primary
            TextButton(confirmText ?: confirmLabel ?: "Confirm", onConfirm, style = style, icon = confirmIcon)
        }
    }
}
