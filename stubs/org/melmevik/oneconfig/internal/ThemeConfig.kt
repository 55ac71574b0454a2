// Stand-in for OneConfig's theme settings (the maker's library, not served): saved like any other
// config: reduced motion (which Motion follows), whether screens animate open and for how long
// (seconds), and the accent colour as ARGB.
package org.melmevik.oneconfig.internal

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

object ThemeConfig : Config("oneconfig-theme.json", "Theme", Category.OTHER) {
    class ArgbColor(val argb: Int)

    @Switch(title = "Reduce motion")
    var reducedMotion: Boolean = false
        set(value) {
            field = value
            Motion.reduced = value
        }

    @Switch(title = "Animate opening screens")
    var guiOpenAnimation: Boolean = true

    @Slider(title = "Opening animation time", min = 0.05f, max = 1f)
    var animationTime: Float = 0.2f

    @Include
    var accentColor: ArgbColor = ArgbColor(0xFF2F6FDB.toInt())
}
