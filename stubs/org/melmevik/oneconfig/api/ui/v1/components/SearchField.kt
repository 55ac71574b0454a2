// Stand-in for OneConfig's search field (the maker's library, not served): a text field with a
// search icon, focused on first showing when autoFocus is set.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

@Composable
fun SearchField(
    query: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    size: ControlSize = ControlSize.Medium,
    autoFocus: Boolean = false,
) {
    val focus = remember { FocusRequester() }
    TextField(query, onValueChange, modifier, placeholder, "search", size = size, focusRequester = focus)
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}

/** A search field given its text as its value. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    size: ControlSize = ControlSize.Medium,
    autoFocus: Boolean = false,
    enabled: Boolean = true,
) = SearchField(query = value, onValueChange, modifier, placeholder, size, autoFocus)

/** A search field given its change handler as onQueryChange. */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    size: ControlSize = ControlSize.Medium,
    autoFocus: Boolean = false,
    maxLength: Int = Int.MAX_VALUE,
) = SearchField(query, onValueChange = { onQueryChange(it.take(maxLength)) }, modifier, placeholder, size, autoFocus)
