// Stand-in: org.melmevik.design's theme data is OneConfig's theme under another name.
package org.melmevik.design.ui.theme

typealias PolyThemeData = org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme.Theme
