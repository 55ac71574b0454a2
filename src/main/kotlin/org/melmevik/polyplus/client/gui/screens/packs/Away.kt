package org.melmevik.polyplus.client.gui.screens.packs

/**
 * What the pack screen does once the shell has been set up again: nothing, a reload of the
 * packs, or a rebuild.
 */
internal enum class Away {
    None,
    Reload,
    Rebuild,
}
