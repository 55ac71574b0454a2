package org.melmevik.polyplus.client.gui.screens

import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/** The shell's theme as ShellFrame's frosted panels read it: the panel colour of the active OneConfig theme. */
class Theme(val panel: Panel) {
    /** A colour of the theme. */
    class Panel(val color: Channels)

    /** A colour's red, green and blue channels, 0 to 1. */
    class Channels(val redFloat: Float, val greenFloat: Float, val blueFloat: Float)

    companion object {
        /** The active OneConfig theme's surface as the panel colour. */
        val current: Theme
            get() = (OneConfigTheme.active ?: OneConfigTheme.POLYFROSTED_DARK).surface.let { Theme(Panel(Channels(it.red, it.green, it.blue))) }
    }
}
