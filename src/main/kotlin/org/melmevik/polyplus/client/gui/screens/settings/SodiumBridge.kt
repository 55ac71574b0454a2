/*
 * Connects a settings UI to Sodium's option tree without a compile-time dependency on Sodium,
 * resolving every class, method and field it uses by reflection when the bridge is constructed.
 * Pages come from the config's mod options and are walked down through groups to individual
 * options. Each option becomes either an editable row (toggle, slider or choice) or a clickable
 * action. Edits go through Sodium's modifyValue as pending values, and begin, apply and undo then
 * reset, commit or discard them against the shared config. The companion chooses a backend once,
 * lazily, and disables it for the rest of the session after the first reflective failure.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import java.lang.reflect.Method
import java.util.function.Consumer
import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import org.slf4j.LoggerFactory

/**
 * Reads and writes Sodium's own options. Sodium is not a dependency: everything is
 * reflective and only touched when the mod is actually loaded, so nothing references
 * a Sodium class as long as Sodium is absent.
 */
class SodiumBridge private constructor() : SodiumBackend {
    /**
     * Every lookup in this initializer throws if Sodium's structure does not match, so
     * construction fails as a whole and the companion's runCatching turns that into a logged
     * failure and a null backend. CONFIG is a static field, re-read by config() on each use.
     */
    private val config = sodium("client.config.ConfigManager").getField("CONFIG")
    private val configClass = sodium("client.config.structure.Config")
    private val getModOptions = configClass.getMethod("getModOptions")
    private val applyAllOptions = configClass.getMethod("applyAllOptions")
    private val resetAllOptions = configClass.getMethod("resetAllOptionsFromBindings")
    private val anyOptionChanged = configClass.getMethod("anyOptionChanged")
    private val invalidateRebuild = configClass.getMethod("invalidateGlobalRebuildDependents")
    private val modOptionsClass = sodium("client.config.structure.ModOptions")
    private val modConfigId = modOptionsClass.getMethod("configId")
    private val modName = modOptionsClass.getMethod("name")
    private val modPages = modOptionsClass.getMethod("pages")
    private val pageClass = sodium("client.config.structure.Page")
    private val pageName = pageClass.getMethod("name")
    private val pageGroups = pageClass.getMethod("groups")
    private val optionPageClass = sodium("client.config.structure.OptionPage")
    private val externalPageClass = sodium("client.config.structure.ExternalPage")
    private val externalPageConsumer = externalPageClass.getMethod("currentScreenConsumer")
    private val groupClass = sodium("client.config.structure.OptionGroup")
    private val groupName = groupClass.getMethod("name")
    private val groupOptions = groupClass.getMethod("options")
    private val optionClass = sodium("client.config.structure.Option")
    private val optionId = optionClass.getDeclaredField("id").apply { isAccessible = true }
    private val optionName = optionClass.getMethod("getName")
    private val optionEnabled = optionClass.getMethod("isEnabled")
    private val optionTooltip = optionClass.getMethod("getTooltip")
    private val optionImpact = optionClass.getMethod("getImpact")
    private val optionFlags = optionClass.getMethod("getFlags")
    private val optionChanged = optionClass.getMethod("hasChanged")
    private val statefulClass = sodium("client.config.structure.StatefulOption")
    private val validatedValue = statefulClass.getMethod("getValidatedValue")
    private val appliedValue = statefulClass.getMethod("getAppliedValue")
    private val modifyValue = statefulClass.getMethod("modifyValue", Any::class.java)
    /**
     * These two lookups are optional: when either is missing, reset() returns null and rows are
     * built without a reset control instead of failing construction.
     */
    private val defaultValue = runCatching { statefulClass.getMethod("getDefaultValue") }.getOrNull()
    private val dependentGet = runCatching {
        sodium("client.config.value.DependentValue").getMethod("get", configClass)
    }.getOrNull()
    private val booleanClass = sodium("client.config.structure.BooleanOption")
    private val integerClass = sodium("client.config.structure.IntegerOption")
    private val integerValidator = integerClass.getMethod("getSteppedValidator")
    private val integerFormat = integerClass.getMethod("formatValue", Int::class.javaPrimitiveType)
    private val validatorClass = sodium("api.config.option.SteppedValidator")
    private val validatorMin = validatorClass.getMethod("min")
    private val validatorMax = validatorClass.getMethod("max")
    private val validatorStep = validatorClass.getMethod("step")
    private val enumClass = sodium("client.config.structure.EnumOption")
    private val enumType = enumClass.getMethod("getEnumClass")
    private val enumAllowed = enumClass.getMethod("isValueAllowed", Enum::class.java)
    private val enumName = enumClass.getMethod("getElementName", Enum::class.java)
    private val buttonClass = sodium("client.config.structure.ExternalButtonOption")
    private val buttonConsumer = buttonClass.getMethod("getCurrentScreenConsumer")
    private val impactName = sodium("api.config.option.OptionImpact").getMethod("getName")
    private val createScreen = sodium("client.gui.VideoSettingsScreen")
        .getMethod("createScreen", Screen::class.java, optionPageClass)
    private val sodiumOptions = sodium("client.SodiumClientMod").getMethod("options")
    private val optionsReadOnly = sodium("client.gui.SodiumOptions").getMethod("isReadOnly")

    private fun config(): Any? = config.get(null)
    /**
     * Method.invoke wraps exceptions thrown by the target in InvocationTargetException, so
     * callers' runCatching sees that wrapper.
     */
    private fun call(method: Method, on: Any?, vararg args: Any?) = method.invoke(on, *args)
    /**
     * Anything that is not a Component, including null, reads as an empty string.
     */
    private fun text(value: Any?) = (value as? Component)?.string.orEmpty()

    /**
     * The comparison with true means a null read-only result still counts as writable.
     */
    override fun usable(): Boolean = config() != null && call(optionsReadOnly, call(sodiumOptions, null)) != true

    override fun pages(): List<SodiumPageRef> {
        val root = config() ?: return emptyList()
        val out = mutableListOf<SodiumPageRef>()
        // A null mod is skipped, while a non-String configId throws and aborts the whole listing.
        for (mod in call(getModOptions, root) as List<*>) {
            val mod = mod ?: continue
            val modId = call(modConfigId, mod) as String
            val owner = owner(modId, call(modName, mod) as? String)
            // The index is taken after dropping nulls but before skipping unsupported pages, so
            // ids can have gaps: pages [OptionPage, other, ExternalPage] yield ids ending in /0
            // and /2.
            for ((index, page) in (call(modPages, mod) as List<*>).filterNotNull().withIndex()) {
                val name = call(pageName, page) as? Component
                val external = if (externalPageClass.isInstance(page))
                    call(externalPageConsumer, page) as? Consumer<Screen>
                else null
                // An ExternalPage whose consumer is null and that is not also an OptionPage is
                // dropped, like any other unknown page type.
                if (external == null && !optionPageClass.isInstance(page)) continue
                out += SodiumPageRef(
                    id = "sodium:$modId/$index",
                    label = text(name).ifBlank { owner.name },
                    icon = iconFor(name, external != null),
                    owner = owner,
                    page = page,
                    external = external,
                )
            }
        }
        return out
    }

    /**
     * The parent supplier is passed unchanged to each action built for an option that cannot
     * become a row.
     */
    override fun groups(page: Any, parent: () -> Screen): List<SodiumGroup> =
        (call(pageGroups, page) as List<*>).filterNotNull().map { group ->
            val rows = mutableListOf<SettingRow>()
            val actions = mutableListOf<SodiumAction>()
            for (option in call(groupOptions, group) as List<*>) {
                val option = option ?: continue
                // Both a null result and any exception from row() demote the option to an action,
                // so one unreadable option never breaks the group.
                val row = runCatching { row(option) }.getOrNull()
                if (row != null) rows.add(row) else actions.add(action(option, page, parent))
            }
            // A blank group name becomes null rather than an empty heading.
            SodiumGroup(text(call(groupName, group)).ifBlank { null }, rows, actions)
        }

    override fun dirty(): Boolean = config()?.let { call(anyOptionChanged, it) as Boolean } ?: false

    override fun begin() {
        val config = config() ?: return
        // Bindings are reloaded only when nothing is pending, so edits that have not been applied
        // yet survive a reopen; rebuild dependents are invalidated either way.
        if (!dirty()) call(resetAllOptions, config)
        call(invalidateRebuild, config)
    }

    override fun apply() {
        val config = config() ?: return
        if (!dirty()) return
        // The restart scan runs before applyAllOptions and reads each option's changed state as it
        // stands before the commit.
        if (pendingRestart(config)) SodiumBridge.restartPending = true
        call(applyAllOptions, config)
    }

    override fun undo() {
        config()?.let { call(resetAllOptions, it) }
    }

    /**
     * Opens Sodium's own video settings screen on the given page.
     */
    fun openSodium(page: Any, parent: Screen?) {
        // A null or non-Screen result is ignored and nothing is routed.
        val screen = call(createScreen, null, parent, page) as? Screen ?: return
        SettingsRoutes.pass(screen)
    }

    /**
     * Flags are matched by their string form; a null flag set counts as no flags.
     */
    private fun restarts(option: Any): Boolean =
        ((call(optionFlags, option) as? Set<*>) ?: emptySet<Any>())
            .any { it.toString() == RESTART_FLAG }

    /**
     * Walks mod, page, group, option and stops at the first option that is both changed and
     * restart-flagged.
     */
    private fun pendingRestart(config: Any): Boolean =
        (call(getModOptions, config) as List<*>).filterNotNull().any { mod ->
            (call(modPages, mod) as List<*>).filterNotNull().any { page ->
                (call(pageGroups, page) as List<*>).filterNotNull().any { group ->
                    (call(groupOptions, group) as List<*>).filterNotNull()
                        .any { call(optionChanged, it) as Boolean && restarts(it) }
                }
            }
        }

    /**
     * Unsupported option types yield null, while cast or reflection errors propagate to groups(),
     * which turns them into actions.
     */
    private fun row(option: Any): SettingRow? {
        val id = optionId.get(option).toString()
        val label = text(call(optionName, option))
        val enabled = call(optionEnabled, option) as Boolean
        val hint = hint(option)
        val kind = when {
            booleanClass.isInstance(option) -> {
                val value = call(validatedValue, option) as Boolean
                SettingKind.Toggle(value) { modify(option, it) }
            }
            integerClass.isInstance(option) -> slider(option)
            enumClass.isInstance(option) -> choice(option)
            else -> null
        } ?: return null
        return SettingRow(id, label, hint, kind, enabled, reset = reset(option))
    }

    /**
     * The default is resolved per option against the current config.
     */
    private fun reset(option: Any): SettingReset? {
        // Any missing piece, or a default that resolves to null or throws, leaves the row without
        // a reset.
        val get = defaultValue ?: return null
        val dependent = dependentGet ?: return null
        val config = config() ?: return null
        val value = runCatching { call(dependent, call(get, option), config) }.getOrNull() ?: return null
        return SettingReset(
            atDefault = call(validatedValue, option) == value,
            apply = { modify(option, value) },
        )
    }

    private fun slider(option: Any): SettingKind? {
        val validator = call(integerValidator, option) ?: return null
        val min = call(validatorMin, validator) as Int
        val max = call(validatorMax, validator) as Int
        // Clamping the step to 1 keeps the snap division from dividing by zero.
        val step = (call(validatorStep, validator) as Int).coerceAtLeast(1)
        val value = call(validatedValue, option) as Int
        fun format(v: Int) = text(call(integerFormat, option, v))
        // An empty or inverted range is shown as a single fixed choice whose select does nothing.
        if (max <= min) return SettingKind.Choice(listOf(format(value)), 0) { }
        // Snap to Sodium's own step grid.
        fun snap(v: Float) = (min + ((v - min) / step).roundToInt() * step).coerceIn(min, max)
        // Both the label and the stored value go through snap, so the text always matches what is
        // written: with min 2, max 32, step 2, a drag to 7.4 gives (7.4-2)/2 = 2.7, rounded to 3,
        // so 2 + 3*2 = 8.
        return SettingKind.Range(
            value = value.toFloat(),
            range = min.toFloat()..max.toFloat(),
            step = step.toFloat(),
            live = true,
            text = { format(snap(it)) },
            set = { modify(option, snap(it)) },
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun choice(option: Any): SettingKind? {
        // A missing or non-class enum type yields null, so the option falls back to an action.
        val classOfEnum = call(enumType, option) as? Class<Enum<*>> ?: return null
        val current = call(validatedValue, option) as Enum<*>
        val allowed = classOfEnum.enumConstants.orEmpty()
            .filter { call(enumAllowed, option, it) as Boolean }
        // A current value that is no longer allowed is prepended so the selected index stays
        // valid: allowed [B, C] with current A gives [A, B, C] and index 0.
        val choices = if (current in allowed) allowed else listOf(current) + allowed
        // An empty choice list returns null, which turns the option into an action.
        if (choices.isEmpty()) return null
        return SettingKind.Choice(
            options = choices.map { text(call(enumName, option, it)).ifBlank { it.name } },
            selected = choices.indexOf(current),
            select = { index -> choices.getOrNull(index)?.let { modify(option, it) } },
        )
    }

    /**
     * Options that can't be shown as a control become an action instead.
     */
    private fun action(option: Any, page: Any, parent: () -> Screen): SodiumAction {
        // Each attribute falls back on its own, so a partly unreadable option still gets an id, a
        // label and an enabled state.
        val id = runCatching { optionId.get(option).toString() }.getOrNull() ?: option.toString()
        val label = runCatching { text(call(optionName, option)) }.getOrNull() ?: id
        val enabled = runCatching { call(optionEnabled, option) as Boolean }.getOrNull() ?: true
        val hint = runCatching { hint(option) }.getOrNull()
        if (buttonClass.isInstance(option)) {
            val consumer = call(buttonConsumer, option) as? Consumer<Screen>
            if (consumer != null) {
                // The consumer runs only when a screen is provided; a null screen makes the click
                // do nothing.
                return SodiumAction(id, label, hint, enabled) { consumer.accept(it ?: return@SodiumAction) }
            }
        }
        // Any option that is not a usable button opens Sodium's own screen on the page that holds
        // it.
        return SodiumAction(id, label, hint ?: "Opens in Sodium's own settings screen.", enabled) {
            openSodium(page, it)
        }
    }

    private fun modify(option: Any, value: Any?) {
        // The applied value, not the pending one, decides whether the value moved.
        val current = call(appliedValue, option)
        // Hand back the instance Sodium already holds when the value did not move.
        call(modifyValue, option, if (current == value) current else value)
    }

    /**
     * Tooltip, performance impact and restart note are joined with blank lines in that order; if
     * none exists the hint is null.
     */
    private fun hint(option: Any): String? {
        val parts = mutableListOf<String>()
        text(call(optionTooltip, option)).takeIf { it.isNotBlank() }?.let(parts::add)
        call(optionImpact, option)?.let {
            parts += Component.translatable(
                "sodium.options.performance_impact_string",
                call(impactName, it) as Component,
            ).string
        }
        if (restarts(option)) parts += "Needs a game restart to take effect."
        return parts.joinToString("\n\n").ifBlank { null }
    }

    private fun owner(modId: String, name: String?): SettingsOwner {
        // A mod id known to Fabric gets a real mod owner, otherwise Sodium's display name or,
        // failing that, the raw id.
        if (FabricLoader.getInstance().isModLoaded(modId)) return SettingsOwner.mod(modId)
        return SettingsOwner(name ?: modId, null)
    }

    private fun iconFor(name: Component?, external: Boolean): String {
        // The translation key is kept as is and only the display string is lowercased; keywords
        // are tested in order and the first hit wins, so a page named "Performance" maps to
        // "lightning-01".
        val key = ((name?.contents as? TranslatableContents)?.key ?: "") + " " + (name?.string ?: "").lowercase()
        return when {
            "general" in key -> "hud"
            "quality" in key -> "sun"
            "performance" in key -> "lightning-01"
            "advanced" in key -> "cog"
            "shader" in key -> "paintbrush"
            // The external icon is used only when no keyword matched.
            external -> "external-link"
            else -> "layers"
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger("polyplus/sodium-settings")
        /**
         * Evaluated once: null when Sodium is not loaded, the legacy bridge when it reports
         * support and the modern Config class is absent, otherwise this bridge; a construction
         * error is logged through fail and yields null.
         */
        private val instance: SodiumBackend? by lazy {
            if (!FabricLoader.getInstance().isModLoaded(SODIUM_ID)) null
            else runCatching {
                if (SodiumLegacyBridge.supported() && !modern()) SodiumLegacyBridge() else SodiumBridge()
            }.onFailure(::fail).getOrNull()
        }
        private var failed = false

        /**
         * After any failure this stays null for the session, even though the lazy instance may
         * exist.
         */
        fun get(): SodiumBackend? = if (failed) null else instance

        /**
         * Runs [block] against the backend, disabling the backend on the first failure.
         */
        fun <T> guard(fallback: T, block: (SodiumBackend) -> T): T {
            val backend = get() ?: return fallback
            // The first exception from block disables the backend for every later call, and the
            // caller receives the fallback.
            return runCatching { block(backend) }.getOrElse { fail(it); fallback }
        }

        private fun fail(error: Throwable) {
            // Only the first failure is logged; later ones return immediately.
            if (failed) return
            failed = true
            logger.warn("Could not read Sodium's options, video settings will open Sodium's own screen", error)
        }

        // True when Sodium's modern config structure is present.
        private fun modern(): Boolean = runCatching {
            // Passing false loads the class without initializing it, so the probe runs none of
            // Sodium's static code.
            Class.forName("net.caffeinemc.mods.sodium.client.config.structure.Config", false, SodiumBridge::class.java.classLoader)
        }.isSuccess

        /**
         * The single-argument Class.forName initializes the class and throws
         * ClassNotFoundException when it is absent.
         */
        private fun sodium(name: String) = Class.forName("net.caffeinemc.mods.sodium.$name")

        /**
         * Set by apply() when a committed change carries the restart flag, and never cleared here.
         */
        var restartPending: Boolean = false
            internal set

        private const val SODIUM_ID = "sodium"
        private const val RESTART_FLAG =
            "sodium:builtin_option_flag.requires_game_restart"
    }
}
