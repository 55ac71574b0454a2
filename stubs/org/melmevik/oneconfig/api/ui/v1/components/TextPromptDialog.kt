// Stand-in for OneConfig's text prompt (the maker's library, not served): a modal dialog asking for
// one line of text, starting from initialValue; confirm is offered only while the text passes the
// check (validate, or validator's error message, shown under the field), and hands it on. The
// callers name several settings in more than one way; each name is a parameter.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TextPromptDialog(
    title: String,
    initialValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    confirmText: String = "Confirm",
    validate: ((String) -> Boolean)? = null,
    validator: ((String) -> String?)? = null,
    description: String? = null,
    caption: String? = null,
    placeholder: String? = null,
    hint: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    charLimit: Int = maxLength,
    width: Dp = 360.dp,
    buttonLayout: DialogButtonLayout = DialogButtonLayout.End,
    confirmIcon: String? = null,
    dismissIcon: String? = null,
) {
    val theme = OneConfigTheme.current
    val cancel = onDismiss ?: onCancel ?: {}
    var text by remember { mutableStateOf(initialValue) }
    val error = validator?.invoke(text)
    val valid = error == null && validate?.invoke(text) != false
    val confirm = { if (valid) onConfirm(text) }
    ModalDialog(cancel, width) {
        DialogTitle(title)
        (description ?: caption)?.let { Text(it, color = theme.textColorSecondary) }
        TextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder ?: hint, maxLength = charLimit, isError = error != null, onSubmit = confirm)
        if (error != null) Text(error, color = theme.danger, style = theme.typography.small)
        val fill = buttonLayout == DialogButtonLayout.Fill
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton("Cancel", cancel, if (fill) Modifier.weight(1f) else Modifier, icon = dismissIcon)
            TextButton(confirmText, confirm, if (fill) Modifier.weight(1f) else Modifier, style = ControlStyle.Primary, enabled = valid, icon = confirmIcon)
        }
    }
}
