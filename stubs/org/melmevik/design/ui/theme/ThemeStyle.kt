// Stand-in: org.melmevik.design's theme style is OneConfig's under another name.
package org.melmevik.design.ui.theme

typealias ThemeStyle = org.melmevik.oneconfig.api.ui.v1.theme.ThemeStyle
