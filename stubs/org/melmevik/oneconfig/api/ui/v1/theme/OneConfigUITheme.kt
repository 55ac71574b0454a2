// Stand-in: OneConfig's name for the theme's type (OneConfigTheme.current).
package org.melmevik.oneconfig.api.ui.v1.theme

typealias OneConfigUITheme = OneConfigTheme.Theme
