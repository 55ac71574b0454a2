// Stand-in for OneConfig's empty state (the maker's library, not served): a centred notice for a
// view with nothing to show: its icon's placeholder initial, title, a line of explanation and an
// action, or "Loading…" while loading. The callers name the explanation and the action in more
// than one way; each name is a parameter.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    message: String? = null,
    body: String? = null,
    icon: String? = null,
    loadState: LoadState = LoadState.Idle,
    action: (@Composable () -> Unit)? = null,
    primaryAction: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    val theme = OneConfigTheme.current
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) Text(icon.substringAfterLast('/').take(1).uppercase(), color = theme.mutedText, style = theme.typography.title)
        Text(title, style = theme.typography.heading, textAlign = TextAlign.Center)
        val line = if (loadState == LoadState.Loading) "Loading…" else (loadState as? LoadState.Error)?.message ?: description ?: message ?: body
        if (line != null) Text(line, color = theme.mutedText, style = theme.typography.small, textAlign = TextAlign.Center)
        (action ?: primaryAction ?: content ?: actions)?.invoke()
    }
}
