// Stand-in for Minecraft's boss bar overlay (host class, not rebuilt): the HUD draws it each frame in a
// world; it has no boss bars to draw. Better F3's bossbar mixin is merged into its render while Better F3
// is installed, and PolyPlus's compat mixin targets that handler.
package net.minecraft.client.gui.components

import me.cominixo.betterf3.mixin.bossbar.BossbarMixin
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.GuiGraphicsExtractor

class BossHealthOverlay {
    fun render(graphics: GuiGraphicsExtractor) {
        if (FabricLoader.getInstance().isModLoaded("betterf3") && BossbarMixin.init()) return
    }
}
