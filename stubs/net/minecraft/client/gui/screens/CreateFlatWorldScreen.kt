// Stand-in for Minecraft's superflat customise screen (host class, not rebuilt): the create-world
// screen it was opened from, the settings it edits and the action that hands them back; leaving
// returns to the create-world screen.
package net.minecraft.client.gui.screens

import java.util.function.Consumer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings
import org.melmevik.polyplus.mixin.client.access.WorldFlatScreenAccessor

class CreateFlatWorldScreen(
    private val parent: CreateWorldScreen,
    private val applySettings: Consumer<FlatLevelGeneratorSettings>,
    private var generator: FlatLevelGeneratorSettings,
) : Screen(Component.translatable("createWorld.customize.flat.title")), WorldFlatScreenAccessor {
    // In the game Mixin merges WorldFlatScreenAccessor into the screen; the stand-in launcher applies
    // no mixins, so the stand-in answers the accessor's members itself.
    override fun polyplusParent(): CreateWorldScreen = parent

    override fun polyplusApplySettings(): Consumer<FlatLevelGeneratorSettings> = applySettings

    fun settings(): FlatLevelGeneratorSettings = generator

    fun setConfig(settings: FlatLevelGeneratorSettings) {
        generator = settings
    }

    /** Intermediary names of [settings] and [setConfig]. */
    fun method_29055(): FlatLevelGeneratorSettings = settings()
    fun method_29054(settings: FlatLevelGeneratorSettings) = setConfig(settings)

    override fun onClose() = Minecraft.getInstance().setScreen(parent)
}
