// Stand-in for the maker's font loader (org.melmevik.compose, not served): a font made from its
// file's bytes, through Compose's own loader.
package org.melmevik.compose.text

import androidx.compose.ui.text.font.FontWeight

fun Font(identity: String, data: ByteArray, weight: FontWeight = FontWeight.Normal): androidx.compose.ui.text.font.Font =
    androidx.compose.ui.text.platform.Font(identity, data, weight)
