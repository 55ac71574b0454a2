/*
 * Opens the SoundTweaks configuration page in OneConfig, routing the call through SettingsMemory
 * so the calling screen can be returned to. Both entry points share the same private open and
 * differ only in which SettingsMemory helper wraps it.
 */
package org.melmevik.polyplus.compat

import kotlin.jvm.JvmStatic
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigDestination
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.polyplus.client.gui.screens.settings.SettingsMemory

/**
 * Opens SoundTweaks's OneConfig page from PolyPlus's settings, coming back to the calling screen.
 */
object SoundTweaksCompat {
    /**
     * File name used to find SoundTweaks's page among OneConfig's mod config pages.
     */
    private const val CONFIG_ID = "soundtweaks.json"

    const val BUTTON_KEY = "polyplus.soundTweaks"
    const val ROW_KEY = "polyplus.soundTweaks.row"
    const val TOOLTIP_KEY = "polyplus.soundTweaks.tooltip"

    /**
     * JvmStatic lets Java callers reach these as plain static methods.
     */
    @JvmStatic
    fun available() = Mods.soundTweaks

    /** Opens SoundTweaks's config, returning to [host] afterwards. */
    @JvmStatic
    fun openFrom(host: class_437?) =
        SettingsMemory.openReturningTo(host) { open() }

    internal fun openFromSettings(host: class_437?) =
        SettingsMemory.returnOnClose(host) { open() }

    private fun open() {
        OneConfigUI.open(OneConfigDestination.ModConfig(OneConfigPages.modConfig(CONFIG_ID)))
    }
}
