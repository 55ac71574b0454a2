// Stand-in for Better F3's bossbar mixin (another mod, not served), merged into the game's boss bar
// overlay while Better F3 is installed: its handler at the head of the overlay's render leaves the boss
// bars out while the debug screen shows (its F3 screen takes the top of the window). The stand-in game
// draws no boss bars, so it keeps whether they are hidden and logs each change. The listed
// MixinBetterF3Bossbar's hook takes the debug screen's answer in its handler.
package me.cominixo.betterf3.mixin.bossbar

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.compat.betterf3.MixinBetterF3Bossbar

object BossbarMixin {
    private val LOGGER = LogManager.getLogger("BetterF3")

    /** Whether the boss bars were left out of the last frame. */
    var hidden = false
        private set

    /** True when the boss bars are left out of this frame. */
    @JvmStatic
    fun init(): Boolean {
        val shown = Minecraft.getInstance().gui.debugOverlay.method_53536()
        val hide = MixinHandlers.call(MixinBetterF3Bossbar(), "polyplus\$onlyWhileF3Open", shown) as Boolean
        if (hide != hidden) LOGGER.info("Boss bars {}", if (hide) "hidden under the F3 screen" else "shown")
        hidden = hide
        return hide
    }
}
