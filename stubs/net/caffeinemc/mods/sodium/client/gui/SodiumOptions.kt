// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): Sodium's own options
// file; read-only when it can't be written, which a stand-in never is.
package net.caffeinemc.mods.sodium.client.gui

class SodiumOptions {
    fun isReadOnly(): Boolean = false
}
