// Stand-in for Minecraft's narratable-element type (host class, not rebuilt): what the narrator can
// read out on a screen; widgets are ones.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
