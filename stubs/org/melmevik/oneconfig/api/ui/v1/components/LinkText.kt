// Stand-in for OneConfig's link text (the maker's library, not served): underlined text in the
// accent colour that runs its action when clicked.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun LinkText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    Text(
        text,
        modifier.clickable(role = Role.Button, onClick = onClick),
        color = theme.primary,
        style = theme.typography.body.copy(textDecoration = TextDecoration.Underline),
    )
}
