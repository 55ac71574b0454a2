// Stand-in for OneConfig's click modifier (the maker's library, not served): a click through the
// caller's interaction source, drawing no ripple of its own.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier

fun Modifier.onClick(source: MutableInteractionSource, enabled: Boolean, onClick: () -> Unit): Modifier =
    clickable(source, null, enabled, onClick = onClick)
