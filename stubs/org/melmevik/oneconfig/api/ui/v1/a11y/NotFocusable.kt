// Stand-in for OneConfig's focus helper (the maker's library, not served): an element that keyboard
// and controller focus pass over.
package org.melmevik.oneconfig.api.ui.v1.a11y

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties

fun Modifier.notFocusable(): Modifier = focusProperties { canFocus = false }
