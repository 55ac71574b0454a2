/*
 * Answers the settings UI's platform questions: which categories it supports, how options are
 * saved, which video option rows appear in which sections, and which screen to open for each
 * category. open builds that screen from the current options and hands it to SettingsRoutes.pass,
 * so routing shows it rather than redirecting it. replaces and parentOf let the router spot the
 * two screen classes it swaps for its own settings screen and recover their parent. Video sessions
 * carry nothing; ending one only saves the options.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_32936111
import net.minecraft.unmapped.C_42672517
import net.minecraft.unmapped.C_43314399
import net.minecraft.unmapped.C_66909242
import net.minecraft.unmapped.C_67645866
import net.minecraft.unmapped.C_76792751
import net.minecraft.unmapped.C_79360482
import net.minecraft.unmapped.C_80955943
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_88528069
import org.melmevik.polyplus.client.gui.screens.world.DialogSpec
import org.melmevik.polyplus.mixin.client.access.SettingsLegacyOptionsAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsLegacyVideoAccessor

object SettingsPlatform {
    // Looked up on each call rather than cached.
    private val mc: Minecraft get() = Minecraft.m_20213497()
    /**
     * Read through mc on each access, so it always reflects the current client instance.
     */
    private val options: C_76792751 get() = mc.f_58088711

    val sodium: Boolean get() = false
    val videoModName: String? get() = null

    /**
     * Accessibility is the only category reported as unsupported, though open still maps it to a
     * screen.
     */
    fun supports(category: SettingsCategory): Boolean = category != SettingsCategory.Accessibility

    fun save() = options.m_18664673()
    /**
     * A restart is never reported as required.
     */
    fun restartRequired(): Boolean = false
    fun restartNotice(): String = ""

    // Sessions carry no state here; ending one saves the options.
    fun beginVideo() = VideoSession()
    fun endVideo(session: VideoSession) = options.m_18664673()

    fun graphicsWarning(): DialogSpec? = null

    // The legacy video options as rows, grouped into sections.
    fun videoSections(): List<SettingSection> {
        val display = SettingsLegacyOptions.rows(
            C_76792751.C_92207510.f_09212680,
            C_76792751.C_92207510.f_05039285,
            C_76792751.C_92207510.f_94800606,
            C_76792751.C_92207510.f_98876650,
            C_76792751.C_92207510.f_54848965
        )
        // listOfNotNull drops the leading row when SettingsLegacyOptions.row yields null, so
        // Quality then starts with the rows list.
        val quality = listOfNotNull(SettingsLegacyOptions.row(C_76792751.C_92207510.f_51881161, true)) +
            SettingsLegacyOptions.rows(
                C_76792751.C_92207510.f_03132100,
                C_76792751.C_92207510.f_29288621,
                C_76792751.C_92207510.f_81383223,
                C_76792751.C_92207510.f_46053424,
                C_76792751.C_92207510.f_92105073,
                C_76792751.C_92207510.f_93841624,
                C_76792751.C_92207510.f_03850807,
                C_76792751.C_92207510.f_11114870
            )
        val extras = SettingsLegacyOptions.rows(
            C_76792751.C_92207510.f_03048628,
            C_76792751.C_92207510.f_72905677,
            C_76792751.C_92207510.f_93844667
        )
        return listOf(
            SettingSection("Display", display),
            SettingSection("Quality", quality),
            SettingSection("Preferences", extras)
        )
    }

    // Opens the vanilla screen for a category, marked so routing lets it through.
    fun open(category: SettingsCategory, parent: C_85740840) {
        val o = options
        // The when covers every SettingsCategory value. Mouse and Controls share one screen class,
        // and Online, Mods and Accessibility share another.
        val screen: C_85740840 = when (category) {
            SettingsCategory.Video -> C_42672517(parent, o)
            SettingsCategory.Sound -> C_66909242(parent, o)
            SettingsCategory.Mouse, SettingsCategory.Controls -> C_67645866(parent, o)
            SettingsCategory.Chat -> C_43314399(parent, o)
            SettingsCategory.Language -> C_79360482(parent, o, mc.m_38958848())
            SettingsCategory.Online, SettingsCategory.Mods, SettingsCategory.Accessibility ->
                C_88528069(parent, o)
            SettingsCategory.Skin -> C_32936111(parent)
            SettingsCategory.Packs -> C_80955943(parent)
        }
        // pass records the screen as the bypass before showing it, so route returns null for it
        // instead of redirecting.
        SettingsRoutes.pass(screen)
    }

    /**
     * Compares exact classes, so subclasses of either screen are not replaced.
     */
    fun replaces(screen: C_85740840): Boolean =
        when (screen.javaClass) {
            C_88528069::class.java -> true
            C_42672517::class.java -> true
            else -> false
        }

    /**
     * Unlike replaces, the is checks also match subclasses. The result is null when the screen
     * does not implement the matching accessor.
     */
    fun parentOf(screen: C_85740840): C_85740840? = when (screen) {
        is C_88528069 -> (screen as? SettingsLegacyOptionsAccessor)?.`polyplus$optionsParent`()
        is C_42672517 -> (screen as? SettingsLegacyVideoAccessor)?.`polyplus$videoParent`()
        else -> null
    }
}
