// Stand-in for OneConfig's text field (the maker's library, not served): one line of editable
// text on the control colour, its placeholder (or label) while empty, an icon's placeholder
// initial before it, a red outline while invalid; the text is cut at maxLength and Enter hands it
// to onSubmit; while it has focus, TextInputFocus says the player is typing. The callers name several settings in more than one way; each name is a parameter.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    icon: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    isError: Boolean = false,
    enabled: Boolean = true,
    size: ControlSize = ControlSize.Medium,
    textSize: TextUnit = TextUnit.Unspecified,
    fontSize: TextUnit = textSize,
    onSubmit: (() -> Unit)? = null,
    onEnter: (() -> Unit)? = onSubmit,
    onDone: (() -> Unit)? = onEnter,
    invalid: Boolean = isError,
    maxCharacters: Int = maxLength,
    label: String? = null,
    leadingIcon: String? = icon,
    focusRequester: FocusRequester? = null,
    left: (@Composable () -> Unit)? = null,
    title: String? = label,
    onChange: (String) -> Unit = onValueChange,
    maxLines: Int = 1,
    singleLine: Boolean = maxLines == 1,
    bordered: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    accessibilityLabel: String? = null,
    accessibilityRole: String? = null,
) {
    val theme = OneConfigTheme.current
    val style = theme.typography.body.merge(fontSize = fontSize)
    val shape = theme.buttonShape
    val spoken = listOfNotNull(accessibilityLabel, accessibilityRole).joinToString(", ")
    // A click anywhere on the field's box focuses its text.
    val focus = focusRequester ?: remember { FocusRequester() }
    Row(
        modifier.semantics { if (spoken.isNotEmpty()) contentDescription = spoken }
            .clickable(remember { MutableInteractionSource() }, null, enabled) { focus.requestFocus() }.heightIn(min = size.height).alpha(if (enabled) 1f else theme.disabledAlpha).background(theme.control, shape)
            .border(1.dp, if (invalid) theme.danger else if (bordered) theme.borderColor else Color.Transparent, shape).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) Text(leadingIcon.substringAfterLast('/').take(1).uppercase(), color = theme.mutedText, style = theme.typography.label)
        left?.invoke()
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            val hint = placeholder ?: title
            if (value.isEmpty() && hint != null) Text(hint, color = theme.mutedText, style = style, maxLines = 1)
            var field = Modifier.onPreviewKeyEvent { event ->
                val enter = event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)
                if (enter && onDone != null) onDone()
                enter && onDone != null
            }
            field = field.focusRequester(focus)
            val owner = remember { Any() }
            DisposableEffect(owner) { onDispose { TextInputFocus.focus(owner, false) } }
            field = field.onFocusChanged { TextInputFocus.focus(owner, it.isFocused) }
            BasicTextField(
                value,
                { onChange(it.take(maxCharacters)) },
                field,
                enabled = enabled,
                singleLine = singleLine,
                maxLines = maxLines,
                textStyle = style,
                cursorBrush = SolidColor(if (invalid) theme.danger else theme.text),
            )
        }
        trailing?.invoke()
    }
}


/** A text field over a TextFieldValue (the server edit form's), its cursor at the end of each edit. */
@Composable
fun TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    invalid: Boolean = false,
    size: ControlSize = ControlSize.Medium,
    accessibilityLabel: String? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    focusRequester: FocusRequester? = null,
) = TextField(
    value.text, { onValueChange(TextFieldValue(it, TextRange(it.length))) }, modifier, placeholder,
    size = size, fontSize = fontSize, invalid = invalid, focusRequester = focusRequester, accessibilityLabel = accessibilityLabel,
)
