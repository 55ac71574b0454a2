// Stand-in for Minecraft's boss bar overlay (host class, not rebuilt); Better F3's bossbar mixin
// handler lives on it, and PolyPlus's compat mixin targets that handler.
package net.minecraft.client.gui.components

class BossHealthOverlay
