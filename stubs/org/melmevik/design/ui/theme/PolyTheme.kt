// Stand-in: org.melmevik.design's theme is OneConfig's under another name.
package org.melmevik.design.ui.theme

typealias PolyTheme = org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
