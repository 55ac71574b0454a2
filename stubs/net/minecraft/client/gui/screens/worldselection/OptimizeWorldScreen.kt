// Stand-in for Minecraft's "Optimize World" screen (host class, not rebuilt): upgrades every chunk of a
// world with the data fixer, then calls back true (false when cancelled). The stand-in host's saves are
// always current, so there is nothing to upgrade: its first tick reports the upgrade done.
package net.minecraft.client.gui.screens.worldselection

import com.mojang.datafixers.DataFixer
import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.level.storage.LevelStorageSource

class OptimizeWorldScreen private constructor(private val callback: BooleanConsumer, levelName: String) :
    Screen(Component.translatable("optimizeWorld.title", levelName)) {

    override fun tick() = callback.accept(true)

    override fun onClose() = callback.accept(false)

    companion object {
        @JvmStatic
        fun create(
            minecraft: Minecraft, callback: BooleanConsumer, fixerUpper: DataFixer,
            access: LevelStorageSource.LevelStorageAccess, eraseCache: Boolean,
        ): OptimizeWorldScreen = OptimizeWorldScreen(callback, access.getSummary().levelName)
    }
}
