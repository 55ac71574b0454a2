// Stand-in for Minecraft's drawable-element type (host class, not rebuilt): what a screen draws each
// frame; widgets are ones.
package net.minecraft.client.gui.components;

public interface Renderable {
}
