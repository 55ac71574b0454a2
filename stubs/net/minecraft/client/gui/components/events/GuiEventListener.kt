// Stand-in for Minecraft's input listener type (host class, not rebuilt): what a screen's children are.
package net.minecraft.client.gui.components.events

interface GuiEventListener
