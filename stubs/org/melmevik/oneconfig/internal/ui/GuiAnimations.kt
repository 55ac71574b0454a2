// Stand-in for OneConfig's screen animation timing (the maker's library, internals, not served):
// how long a screen takes to animate closed, the theme's animation time while screens animate.
package org.melmevik.oneconfig.internal.ui

import org.melmevik.oneconfig.internal.ThemeConfig

fun guiCloseAnimationMillis(): Long = if (ThemeConfig.guiOpenAnimation) (ThemeConfig.animationTime * 1000f).toLong() else 0L
