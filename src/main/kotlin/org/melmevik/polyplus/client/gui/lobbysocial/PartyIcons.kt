/*
 * Holds asset paths to the SVG glyphs drawn in the party panel, one constant per icon; MIC_OFF and
 * HEADPHONES_OFF are the off-state counterparts of MIC and HEADPHONES.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

/** Party-panel glyphs. */
internal object PartyIcons {
    const val MIC = "assets/polyplus/mainmenu/microphone-01.svg"
    const val MIC_OFF = "assets/polyplus/mainmenu/microphone-off-01.svg"
    const val HEADPHONES = "assets/polyplus/mainmenu/headphones-02.svg"
    const val HEADPHONES_OFF = "assets/polyplus/mainmenu/headphones-off-02.svg"
    const val INVITE = "assets/polyplus/mainmenu/user-plus-01.svg"
    const val MORE = "assets/polyplus/mainmenu/dots-vertical.svg"
    const val SETTINGS = "assets/polyplus/mainmenu/settings-02.svg"
}
