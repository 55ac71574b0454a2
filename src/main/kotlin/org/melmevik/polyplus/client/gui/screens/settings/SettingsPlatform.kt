/*
 * Backs the settings screens with the game's own options. It opens one screen per
 * SettingsCategory, hands that screen to SettingsRoutes.pass, and builds the Video page as
 * SettingSection rows from option lists read through mixin accessors. A video edit is bracketed by
 * beginVideo, which snapshots the mipmap, anisotropy and filtering values into a VideoSession, and
 * endVideo, which compares them against the current values before saving. When the Sodium mod is
 * loaded, its video screen is tried by reflection first and the vanilla video screen is no longer
 * intercepted.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_12393
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_313
import net.minecraft.class_315
import net.minecraft.class_319
import net.minecraft.class_404
import net.minecraft.class_4189
import net.minecraft.class_426
import net.minecraft.class_4288
import net.minecraft.class_429
import net.minecraft.class_437
import net.minecraft.class_440
import net.minecraft.class_443
import net.minecraft.class_446
import net.minecraft.class_458
import net.minecraft.class_5375
import net.minecraft.class_6777
import net.minecraft.class_7172
import org.melmevik.polyplus.client.gui.screens.world.DialogSpec
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.mixin.client.access.SettingsOptionsScreenAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsOptionsSubScreenAccessor
import org.melmevik.polyplus.mixin.client.access.SettingsVideoAccessor
import java.util.Optional

/**
 * Vanilla settings backend.
 */
object SettingsPlatform {
    /**
     * This key only supplies the feature name in the warning text; whether the feature is on is
     * read from a separate option in warnedFeatureOn.
     */
    private const val WARNED_FEATURE = "options.improvedTransparency"

    /**
     * Used both to test whether the mod is loaded and to look up its mod container for the display
     * name.
     */
    private const val SODIUM_ID = "sodium"

    /** Key of the synthetic Fullscreen Mode row inserted at the top of Display. */
    private const val FULLSCREEN_KEY = "fullscreen-mode"

    /**
     * Evaluated once on first access; replaces and videoScreen both branch on this cached value.
     */
    val sodium: Boolean by lazy { Mods.loaded(SODIUM_ID) }

    /**
     * Null when no container exists for the id or any step of the lookup throws, because
     * runCatching turns a failure into null.
     */
    val videoModName: String? by lazy {
        runCatching { FabricLoader.getInstance().getModContainer(SODIUM_ID).orElse(null)?.metadata?.name }.getOrNull()
    }

    // ── State access ─────────────────────────────────────────────────────

    private val mc: class_310 get() = class_310.method_1551()

    /**
     * These getters re-read the client on every access rather than caching it, so later calls see
     * the current instance.
     */
    private val options: class_315 get() = mc.field_1690

    fun supports(category: SettingsCategory): Boolean = true

    fun save() {
        options.method_1640()
    }

    fun restartRequired(): Boolean = false

    fun restartNotice(): String = "Restart the game to apply."

    fun videoTitle(): String = text("options.videoTitle")

    fun videoDescription(): String = "Changes apply as you make them."


    /**
     * Meant to be paired with endVideo on the same session; method_30139 is called here only when
     * the warned feature is on, and the three texture values are captured so endVideo can detect
     * changes.
     */
    fun beginVideo(): VideoSession {
        mc.method_30049().method_30143()
        if (warnedFeatureOn()) mc.method_30049().method_30139()
        return VideoSession(
            mipmaps = options.method_42563().method_41753(),
            anisotropy = options.method_76247().method_41753(),
            filtering = options.method_76747().method_41753(),
        )
    }

    /**
     * A changed mipmap value, or an unchanged one with a changed anisotropy or filtering value,
     * leads to the same two calls with the current mipmap value; when all three match the session,
     * only the window call and the save run.
     */
    fun endVideo(session: VideoSession) {
        mc.method_22683().method_4475()
        val mipmaps = options.method_42563().method_41753()
        if (mipmaps != session.mipmaps) {
            mc.method_24041(mipmaps)
            mc.method_1513()
        } else if (options.method_76247().method_41753() != session.anisotropy ||
            options.method_76747().method_41753() != session.filtering
        ) {
            mc.method_24041(mipmaps)
            mc.method_1513()
        }
        options.method_1640()
    }

    /**
     * Display starts with the synthetic fullscreen row, while Quality and Preferences each prepend
     * one directly fetched option (the Quality one wide); mapNotNull drops any accessor option for
     * which row returns null.
     */
    fun videoSections(): List<SettingSection> {
        val display = options
        return listOf(
            SettingSection(
                text("options.video.display.header"),
                listOf(fullscreenModeRow()) + SettingsVideoAccessor.`polyplus$displayOptions`(display).mapNotNull(::row),
            ),
            SettingSection(
                text("options.video.quality.header"),
                listOfNotNull(row(display.method_75329(), wide = true)) +
                    SettingsVideoAccessor.`polyplus$qualityOptions`(display).mapNotNull(::row),
            ),
            SettingSection(
                text("options.video.preferences.header"),
                listOfNotNull(row(display.method_41808())) +
                    SettingsVideoAccessor.`polyplus$preferenceOptions`(display).mapNotNull(::row),
            ),
        )
    }

    /**
     * Returns null when no warning is pending; otherwise the message and whichever renderer,
     * vendor and version lines are non-null are joined by blank lines, so with only a renderer
     * known the dialog shows two paragraphs.
     */
    fun graphicsWarning(): DialogSpec? {
        val warnings = mc.method_30049()
        if (!warnings.method_30141()) return null
        val feature = class_2561.method_43471(WARNED_FEATURE)
        val detail = listOfNotNull(
            class_2561.method_43469("options.graphics.warning.message", feature, feature).string,
            warnings.method_30060()?.let { class_2561.method_43469("options.graphics.warning.renderer", it).string },
            warnings.method_30063()?.let { class_2561.method_43469("options.graphics.warning.vendor", it).string },
            warnings.method_30062()?.let { class_2561.method_43469("options.graphics.warning.version", it).string },
        ).joinToString("\n\n")
        return DialogSpec(
            title = text("options.graphics.warning.title"),
            message = detail,
            confirmLabel = text("options.graphics.warning.accept"),
            dismissLabel = text("options.graphics.warning.cancel"),
            danger = true,
        ) { accepted ->
            // The warning may already have been dismissed by the time the dialog answers.
            if (mc.method_30049().method_30141()) resolveGraphicsWarning(accepted)
        }
    }

    /**
     * Accepting sets the warned option to true, calls method_3279 on field_1769 and then
     * method_30139; declining calls method_30139 first and then sets the option to false, and both
     * paths end by saving.
     */
    private fun resolveGraphicsWarning(accepted: Boolean) {
        val warnings = mc.method_30049()
        if (accepted) {
            options.method_75337().method_41748(true)
            mc.field_1769.method_3279()
            warnings.method_30139()
        } else {
            warnings.method_30139()
            options.method_75337().method_41748(false)
        }
        options.method_1640()
    }

    private fun warnedFeatureOn(): Boolean = options.method_75337().method_41753()

    /**
     * Every category gets a fresh screen built with the parent and options, except Packs, whose
     * callback stores the chosen repository in the options and then returns to the parent itself;
     * the result is routed through SettingsRoutes.pass instead of being shown here.
     */
    fun open(category: SettingsCategory, parent: class_437) {
        val o = options
        val screen: class_437 = when (category) {
            SettingsCategory.Video -> videoScreen(parent)
            SettingsCategory.Sound -> class_443(parent, o)
            SettingsCategory.Controls -> class_458(parent, o)
            SettingsCategory.Mouse -> class_4288(parent, o)
            SettingsCategory.Skin -> class_440(parent, o)
            SettingsCategory.Accessibility -> class_4189(parent, o)
            SettingsCategory.Language -> class_426(parent, o, mc.method_1526())
            SettingsCategory.Chat -> class_404(parent, o)
            SettingsCategory.Online -> class_6777(parent, o)
            SettingsCategory.Packs ->
                class_5375(
                    mc.method_1520(),
                    { repository ->
                        o.method_49598(repository)
                        ClientPlatform.setScreen(parent)
                    },
                    mc.method_1479(),
                    class_2561.method_43471("resourcePack.title"),
                )
            SettingsCategory.Mods -> class_429(parent, o)
        }
        SettingsRoutes.pass(screen)
    }

    /**
     * Compares exact classes, so subclasses of these screens are not replaced; the vanilla video
     * screen is claimed only while Sodium is not loaded.
     */
    fun replaces(screen: class_437): Boolean = screen.javaClass == class_429::class.java || (!sodium && screen.javaClass == class_446::class.java)

    /**
     * The class_429 case is checked first because it reads the parent through a different accessor
     * than the sub-screen case.
     */
    fun parentOf(screen: class_437): class_437? = when (screen) {
        is class_429 -> (screen as SettingsOptionsScreenAccessor).`polyplus$optionsLastScreen`()
        is SettingsOptionsSubScreenAccessor -> screen.`polyplus$lastScreen`()
        else -> null
    }

    private fun videoScreen(parent: class_437): class_437 {
        // Falls back to the vanilla screen when Sodium is absent or none of the candidate classes
        // produced a screen.
        if (sodium) sodiumScreen(parent)?.let { return it }
        return class_446(parent, mc, options)
    }

    private fun sodiumScreen(parent: class_437): class_437? {
        for (name in SODIUM_SCREENS) {
            // A missing class, a missing method, a thrown exception or a result that is not a
            // screen all become null, and the next name is tried; passing null to invoke means
            // createScreen must be static.
            val screen = runCatching {
                Class.forName(name).getMethod("createScreen", class_437::class.java).invoke(null, parent) as? class_437
            }.getOrNull()
            if (screen != null) return screen
        }
        return null
    }

    /**
     * Classes that may host Sodium's static `createScreen`, tried in order; if none works, the
     * vanilla video screen is used.
     */
    private val SODIUM_SCREENS = listOf(
        "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen",
        "net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI",
        "me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI",
    )

    /**
     * Resolves a translation key to its string at the moment of the call, so labels follow the
     * language active when the rows are built.
     */
    private fun text(key: String): String = class_2561.method_43471(key).string

    private fun fullscreenModeRow(): SettingRow {
        val window = mc.method_22683()
        val monitor = window.method_20831()
        val name = text("options.fullscreen.resolution")
        // Without a monitor the row is disabled, showing a single placeholder entry with a
        // callback that does nothing.
        if (monitor == null) {
            return SettingRow(
                key = FULLSCREEN_KEY,
                label = name,
                hint = null,
                kind = SettingKind.Choice(listOf(text("options.fullscreen.unavailable")), 0) {},
                enabled = false,
            )
        }
        // Entry 0 stands for the current mode and entry k+1 for monitor mode k, so the list is one
        // longer than modeCount.
        val entries = listOf(text("options.fullscreen.current")) + (0 until modeCount(monitor)).map { modeLabel(monitor, it) }
        // The +1 maps the stored mode onto that shifted list: no stored mode gives -1 + 1 = 0, and
        // a stored mode at monitor index 2 gives 3.
        val index = window.method_4511().map { modeIndex(monitor, it) }.orElse(-1) + 1
        // Choosing 0 or below clears the stored mode, while choosing 3 stores modeAt(monitor, 2);
        // the reset counts as already at default when index is 0 or less, and resetting clears the
        // mode.
        return SettingRow(
            key = FULLSCREEN_KEY,
            label = name,
            hint = null,
            kind = SettingKind.Choice(entries, index) { chosen ->
                window.method_4505(if (chosen <= 0) Optional.empty() else Optional.of(modeAt(monitor, chosen - 1)))
            },
            reset = SettingReset(index <= 0) { window.method_4505(Optional.empty()) },
        )
    }

    private fun modeCount(monitor: class_313): Int = monitor.method_1621()

    private fun modeAt(monitor: class_313, index: Int): class_319 = monitor.method_1620(index)

    private fun modeIndex(monitor: class_313, mode: class_319): Int = monitor.method_1619(mode)

    /**
     * Fills the entry key with four arguments, the last being the sum of three separate mode
     * values.
     */
    private fun modeLabel(monitor: class_313, index: Int): String {
        val mode = modeAt(monitor, index)
        return class_2561.method_43469(
            "options.fullscreen.entry",
            mode.method_1668(),
            mode.method_1669(),
            mode.method_1671(),
            mode.method_1666() + mode.method_1667() + mode.method_1672(),
        ).string
    }

    /**
     * The wide flag is forwarded unchanged and is true only for the first Quality row.
     */
    private fun row(instance: class_7172<*>, wide: Boolean = false): SettingRow? {
        // The anisotropy option is only enabled for one texture filtering mode.
        val enabled = instance !== options.method_76247() || options.method_76747().method_41753() == class_12393.field_64665
        return SettingsOptionRows.row(instance, wide, enabled)
    }
}
