// Stand-in: org.melmevik.design's TabItem is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias TabItem<T> = org.melmevik.oneconfig.api.ui.v1.components.TabItem<T>
