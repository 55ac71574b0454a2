// Stand-in for Minecraft's accessibility options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class AccessibilityOptionsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.accessibility.title")) {
    companion object {
        /** The screen's option list (SettingsInputAccessibilityAccessor invokes it): the accessibility options. */
        @JvmStatic
        private fun options(options: Options): Array<OptionInstance<*>> = arrayOf(
                options.narrator(), options.showSubtitles(), options.highContrast(), options.highContrastBlockOutline(), options.menuBackgroundBlurriness(),
                options.textBackgroundOpacity(), options.backgroundForChatOnly(), options.chatOpacity(), options.chatLineSpacing(), options.chatDelay(),
                options.notificationDisplayTime(), options.bobView(), options.toggleCrouch(), options.toggleSprint(), options.screenEffectScale(),
                options.fovEffectScale(), options.darknessEffectScale(), options.damageTiltStrength(), options.glintSpeed(), options.glintStrength(),
                options.hideLightningFlash(), options.darkMojangStudiosBackground(), options.panoramaSpeed(), options.hideSplashTexts(),
                options.narratorHotkey(), options.rotateWithMinecart(),
            )
    }
}
