// Stand-in: org.melmevik.design's focus helper is OneConfig's under another name.
package org.melmevik.design.ui.a11y

import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable as oneConfigNotFocusable

fun Modifier.notFocusable(): Modifier = oneConfigNotFocusable()
