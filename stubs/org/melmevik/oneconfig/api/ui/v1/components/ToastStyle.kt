// Stand-in for OneConfig's toast look (the maker's library, not served): a toast's icon, its
// outline colour and its text colour (the theme's text colour when unspecified).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

class ToastStyle(val icon: String? = null, val stroke: Color = Color.Unspecified, val ink: Color = Color.Unspecified)
