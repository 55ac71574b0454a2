// Stand-in for Minecraft's options screen (host class, not rebuilt): its init, under its legacy
// (hashed) name as well; opened over a screen, closing it goes back there. Its buttons, laid out as
// the game does, open the options' sub-screens and the pack screen through Minecraft.setScreen.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Options
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.options.controls.ControlsScreen
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.network.chat.Component

open class OptionsScreen() : Screen(Component.literal("Options")), org.melmevik.polyplus.mixin.client.access.SettingsOptionsScreenAccessor {
    private var lastScreen: Screen? = null

    /** Intermediary name of [lastScreen] (SettingsOptionsScreenAccessor reads it). */
    private val field_2501: Screen? get() = lastScreen

    override fun `polyplus$optionsLastScreen`(): Screen? = field_2501

    /** The options screen opened over [lastScreen], which closing it returns to. */
    constructor(lastScreen: Screen?, options: Options) : this() {
        this.lastScreen = lastScreen
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }

    /** Legacy (hashed) name of [init]. */
    open fun m_41805697() {}

    override fun init() {
        val options = client.options
        val pages = listOf<Pair<String, () -> Screen>>(
            "options.skinCustomisation" to { SkinCustomizationScreen(this, options) },
            "options.sounds" to { SoundOptionsScreen(this, options) },
            "options.video" to { VideoSettingsScreen(this, client, options) },
            "options.controls" to { ControlsScreen(this, options) },
            "options.language" to { LanguageSelectScreen(this, options, client.languageManager) },
            "options.chat" to { ChatOptionsScreen(this, options) },
            "options.resourcepack" to {
                PackSelectionScreen(client.resourcePackRepository, { repository -> options.updateResourcePacks(repository); client.setScreen(this) },
                    client.resourcePackDirectory, Component.translatable("resourcePack.title"))
            },
            "options.accessibility" to { AccessibilityOptionsScreen(this, options) },
            "options.online" to { OnlineOptionsScreen(this, options) },
            "options.credits_and_attribution" to { CreditsAndAttributionScreen(this) },
        )
        pages.forEachIndexed { index, (key, page) ->
            val x = width / 2 - 155 + index % 2 * 160
            addRenderableWidget(Button.builder(Component.translatable(key)) { client.setScreen(page()) }.bounds(x, height / 6 + 24 * (index / 2), 150, 20).build())
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }.bounds(width / 2 - 100, height / 6 + 144, 200, 20).build())
        m_41805697()
    }

    /** A press on a legacy options button: Done (id 200) goes back. */
    override fun m_30778170(button: net.minecraft.client.gui.components.Button) {
        if (button.f_92999450 == DONE) onClose()
    }

    private companion object {
        const val DONE = 200
    }

    /** Legacy (hashed) name of the screen's render: the title, centred 15 pixels down. */
    open fun m_93956703(mouseX: Int, mouseY: Int, partialTick: Float) {
        val font = minecraft?.font ?: return
        font.drawShadow(title.string, (width - font.width(title.string)) / 2f, 15f, 0xFFFFFF)
    }
}
