// Stand-in: org.melmevik.design's search field is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SearchField(query: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String? = null) =
    org.melmevik.oneconfig.api.ui.v1.components.SearchField(query, onValueChange, modifier, placeholder)
