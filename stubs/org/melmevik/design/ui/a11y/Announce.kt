// Stand-in: org.melmevik.design's announcement is OneConfig's under another name.
package org.melmevik.design.ui.a11y

import androidx.compose.runtime.Composable

@Composable
fun Announce(text: String) = org.melmevik.oneconfig.api.ui.v1.a11y.Announce(text)
