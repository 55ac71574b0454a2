// Stand-in: org.melmevik.design's text field is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.TextField as OneConfigTextField

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
    size: ControlSize = ControlSize.Medium,
    placeholder: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    onSubmit: (() -> Unit)? = null,
) = OneConfigTextField(
    value, onValueChange, modifier, placeholder, maxLength = maxLength, isError = isError, enabled = enabled, size = size,
    onSubmit = onSubmit, label = label,
)
