/*
 * Builds the input-related settings sections (controls, skin parts, hand, accessibility, font,
 * language) for a shared settings UI, using the game's own option objects. The option lists come
 * from mixin accessors, and every option goes through the private row function. That function
 * marks some options as unavailable, adds a tooltip hint, and turns hold/toggle booleans into
 * two-way choices. Because mc and options are getters that are read again on each call, every
 * section reflects the client's current state when it is built.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.Minecraft
import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.CommonLinks
import net.minecraft.world.entity.player.PlayerModelPart
import net.minecraft.world.flag.FeatureFlags

import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.SettingsInputAccessibilityAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsInputControlsAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsInputFontAccessor

object InputSettingsPlatform {
    const val available = true
    private val mc: Minecraft get() = Minecraft.getInstance()
    private val options: Options get() = mc.options

    fun text(key: String): String = Component.translatable(key).string

    fun save() = options.save()

    fun controlsSections(): List<SettingSection> = listOf(
        SettingSection(text("controls.title"), SettingsInputControlsAccessor.`polyplus$options`(options).mapNotNull(::row)),
    )

    /**
     * Each skin part's setter writes the flag and saves right away. Its reset always turns the
     * part back on, and the value passed to SettingReset is the state captured when the section
     * was built.
     */
    fun skinSections(): List<SettingSection> {
        val parts = PlayerModelPart.entries.map { part ->
            val enabled = options.isModelPartEnabled(part)
            val set: (Boolean) -> Unit = {
                options.setModelPart(part, it)
                options.save()
            }
            SettingRow(
                "part-${part.getId()}",
                part.getName().string,
                null,
                SettingKind.Toggle(enabled, set),
                reset = SettingReset(enabled) { set(true) },
            )
        }
        return listOf(
            SettingSection(text("options.skinCustomisation.title"), parts),
            SettingSection("Hand", listOfNotNull(row(options.mainHand()))),
        )
    }

    fun accessibilitySections(): List<SettingSection> {
        // This is the list the accessibility accessor exposes. It decides which options appear at
        // all: group entries missing from it are filtered out, and its leftover entries go to
        // More.
        val all = SettingsInputAccessibilityAccessor.`polyplus$options`(options).toList()
        val groups = listOf(
            "General" to listOf(
                options.narrator(),
                options.narratorHotkey(),
                options.showSubtitles(),
                options.highContrast(),
                options.highContrastBlockOutline(),
            ),
            "Text and chat" to listOf(
                options.textBackgroundOpacity(),
                options.backgroundForChatOnly(),
                options.chatOpacity(),
                options.chatLineSpacing(),
                options.chatDelay(),
                options.notificationDisplayTime(),
            ),
            "Effects" to listOf(
                options.bobView(),
                options.screenEffectScale(),
                options.fovEffectScale(),
                options.darknessEffectScale(),
                options.damageTiltStrength(),
                options.glintSpeed(),
                options.glintStrength(),
                options.hideLightningFlash(),
                options.rotateWithMinecart(),
            ),
            "Menus" to listOf(
                options.menuBackgroundBlurriness(),
                options.darkMojangStudiosBackground(),
                options.panoramaSpeed(),
                options.hideSplashTexts(),
            ),
        )
        // An option from all that no group names ends up in More rather than being lost. Using a
        // set makes each membership check cheap.
        val grouped = groups.flatMap { it.second }.toSet()
        val rest = all.filter { it !in grouped }
        // Each group keeps its own listed order, not the accessor's order. A group whose options
        // were all filtered out still produces an empty section.
        val sections = groups.map { (title, list) ->
            SettingSection(title, list.filter(all::contains).mapNotNull(::row))
        }
        return sections + SettingSection("More", rest.mapNotNull(::row))
    }

    fun fontSection(): SettingSection = SettingSection(
        text("options.font.title"),
        SettingsInputFontAccessor.`polyplus$options`(options).mapNotNull(::row),
    )

    fun languageWarning(): String = text("options.languageAccuracyWarning")

    fun currentLanguage(): String = mc.languageManager.selected

    /**
     * The third field is a lowercase "name region" string, for example "english united states",
     * which appears to serve as search text.
     */
    fun languages(): List<LanguageEntry> = mc.languageManager.languages.map { (code, info) ->
        LanguageEntry(code, info.toComponent().string, "${info.name()} ${info.region()}".lowercase())
    }

    /**
     * The early return avoids a resource reload when the language is unchanged. The manager, the
     * stored option and the saved file are all updated before the reload runs.
     */
    fun applyLanguage(code: String) {
        val manager = mc.languageManager
        if (code == manager.selected) return
        manager.selected = code
        options.languageCode = code
        options.save()
        mc.reloadResourcePacks()
    }

    /**
     * Whatever answer the confirmation screen gets, it returns to the parent screen. The URI is
     * opened only when the player accepts.
     */
    fun openAccessibilityGuide(parent: Screen) {
        val uri = CommonLinks.ACCESSIBILITY_HELP
        SettingsRoutes.pass(ConfirmLinkScreen({ ok ->
            if (ok) ClientPlatform.openUri(uri.toString())
            SettingsRoutes.pass(parent)
        }, uri.toString(), true))
    }

    fun accessibilityGuideLabel(): String = text("options.accessibility.link")

    /**
     * The narrator needs an active narrator, and high contrast needs a resource pack with that id.
     * Minecart rotation needs a loaded level with the feature flag, so it is off in menus when no
     * world is loaded.
     */
    private fun enabled(instance: OptionInstance<*>): Boolean = when {
        instance == options.narrator() -> mc.narrator.isActive
        instance == options.highContrast() -> "high_contrast" in mc.resourcePackRepository.availableIds
        instance == options.rotateWithMinecart() -> mc.level?.enabledFeatures()?.contains(FeatureFlags.MINECART_IMPROVEMENTS) == true
        else -> true
    }

    /**
     * Only high contrast gets a hint, and only when it is unavailable.
     */
    private fun disabledHint(instance: OptionInstance<*>): String? =
        if (instance == options.highContrast() && !enabled(instance)) text("options.accessibility.high_contrast.error.tooltip") else null

    private val holdOrToggle: List<OptionInstance<Boolean>>
        get() = listOf(options.toggleCrouch(), options.toggleSprint(), options.toggleAttack(), options.toggleUse())

    private fun row(instance: OptionInstance<*>): SettingRow? {
        val base = SettingsOptionRows.row(instance, enabled = enabled(instance), hint = disabledHint(instance)) ?: return null
        // Options are matched by identity. Any option that is not a hold/toggle one is returned
        // unchanged.
        val toggle = holdOrToggle.firstOrNull { it === instance } ?: return base
        // Hold/toggle options are shown as a two-way choice instead of an on/off switch
        val kind = SettingKind.Choice(
            listOf(text("options.key.hold"), text("options.key.toggle")),
            if (toggle.get()) 1 else 0,
        ) {
            // Index 0 is Hold and index 1 is Toggle. For example, with toggleSprint true the
            // choice starts at 1, and picking 0 stores false and saves.
            toggle.set(it == 1)
            save()
        }
        // Only the kind is replaced. The key, label, hint, enabled state and reset all come from
        // the base row.
        return SettingRow(base.key, base.label, base.hint, kind, base.enabled, reset = base.reset)
    }
}
