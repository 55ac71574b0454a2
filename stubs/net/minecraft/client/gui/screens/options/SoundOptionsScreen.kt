// Stand-in for Minecraft's sound options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to. MixinSoundsScreen is merged in (the stand-in extends it, as
// Mixin merges it into the game's class): its hooks run at the end of the legacy init and at the head of a legacy
// button's press; the legacy buttons show as the screen's widgets, a press going to that press handler.
package net.minecraft.client.gui.screens.options

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Options
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinSoundsScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

open class SoundOptionsScreen(protected val lastScreen: Screen?, options: Options) : MixinSoundsScreen(),
    org.melmevik.polyplus.mixin.client.access.SettingsOptionsSubScreenAccessor {
    private val title = Component.translatable("options.sounds.title")

    override fun getTitle(): Component = title

    /** SettingsOptionsSubScreenAccessor's field, as Mixin merges it into the game's class. */
    override fun `polyplus$lastScreen`(): Screen? = lastScreen

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }

    /** Legacy (hashed) name of init: lays out the volume sliders (none here). */
    open fun m_41805697() {}

    override fun init() {
        buttons.clear()
        m_41805697()
        MixinHandlers.call(this, "polyplus\$addSoundTweaksButton", CallbackInfo("m_41805697", false))
        for (button in buttons) {
            addRenderableWidget(Button.builder(button.message) { m_30778170(button) }.bounds(button.x, button.y, button.width, button.height).build())
        }
    }

    /** Legacy (hashed) name of a press on one of the legacy buttons. */
    override fun m_30778170(button: Button) {
        MixinHandlers.call(this, "polyplus\$openSoundTweaks", button, CallbackInfo("m_30778170", false))
    }
}
