// Stand-in for OneConfig's UI preferences (the maker's library, not served): the UI scale, which
// the stand-in leaves at 1 (no setting changes it).
package org.melmevik.oneconfig.api.ui.v1

object OneConfigPrefs {
    val uiScale: Float get() = 1f

    /** Whether screens animate open: OneConfig's theme setting (ThemeConfig.guiOpenAnimation). */
    fun getGuiOpenAnimation(): Boolean = org.melmevik.oneconfig.internal.ThemeConfig.guiOpenAnimation
}
