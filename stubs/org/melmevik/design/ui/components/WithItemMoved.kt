// Stand-in: org.melmevik.design's reorder helper is OneConfig's under another name.
package org.melmevik.design.ui.components

import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved as oneConfigWithItemMoved

fun <T> List<T>.withItemMoved(from: Int, to: Int): List<T>? = oneConfigWithItemMoved(from, to)
