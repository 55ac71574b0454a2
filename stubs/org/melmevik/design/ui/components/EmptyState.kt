// Stand-in: org.melmevik.design's empty state is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    primaryAction: (@Composable () -> Unit)? = null,
    icon: String? = null,
    body: String? = null,
    content: (@Composable () -> Unit)? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.EmptyState(title, modifier, message = message, body = body, icon = icon, primaryAction = primaryAction, content = content)
