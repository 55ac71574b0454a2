// Stand-in for Minecraft's pack selection model (host program, not rebuilt): the list behind the
// resource pack screen; PackItem keeps each pack's entry of it.
package net.minecraft.client.gui.screens.packs

class PackSelectionModel {
    /** One pack as the pack screen lists it. */
    interface Entry
}
