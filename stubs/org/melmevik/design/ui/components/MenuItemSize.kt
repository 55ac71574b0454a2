// Stand-in: org.melmevik.design's MenuItemSize is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias MenuItemSize = org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
