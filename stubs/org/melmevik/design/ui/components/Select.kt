// Stand-in: org.melmevik.design's select is OneConfig's with a field label before it and the
// value labels as valueLabel; it shares its interaction source with the caller.
package org.melmevik.design.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.components.Select as OneConfigSelect

@Composable
fun <T> Select(
    value: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
    label: String? = null,
    valueLabel: (T) -> String = { it.toString() },
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    if (label != null) Text(label, color = OneConfigTheme.current.mutedText)
    OneConfigSelect(value, options, onSelect, label = valueLabel, contentDescription = label, source = source)
}
