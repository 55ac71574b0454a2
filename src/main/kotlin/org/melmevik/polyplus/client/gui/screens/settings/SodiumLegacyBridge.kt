/*
 * Adapts Sodium's option pages to the settings screen's backend through reflective handles
 * resolved when the object is built, so a missing required class or method makes the constructor
 * throw instead of a later call. Pages load once into `session`. The preferred source is Sodium's
 * own options screen, built with its donation flag temporarily set; the page factories are the
 * fallback. `pages` and `groups` address pages by index-based ids such as `sodium:sodium/2`. Each
 * option becomes a toggle, slider or choice row whose callbacks stage values through `setValue`,
 * or an action that opens Sodium's screen. `apply` commits staged changes, runs flag-driven side
 * effects and saves storages; `undo` resets them.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2561
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_437
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.function.Consumer
import java.util.function.IntSupplier
import kotlin.math.roundToInt

/**
 * Sodium backend for the legacy options API, reached through reflection only: pages, groups and
 * options are read from Sodium's own `OptionPage`/`OptionGroup`/`Option` objects.
 */
internal class SodiumLegacyBridge : SodiumBackend {
    /**
     * One factory for each name in PAGES, kept in that order. `load` invokes them with a null
     * receiver, so they must be static methods.
     */
    private val pageFactories: List<Method> =
        sodium("client.gui.SodiumGameOptionPages").let { owner -> PAGES.map { owner.getMethod(it) } }

    private val pageClass = sodium("client.gui.options.OptionPage")
    private val pageName = pageClass.getMethod("getName")
    private val pageGroups = pageClass.getMethod("getGroups")
    private val pageOptions = pageClass.getMethod("getOptions")

    private val groupOptions = sodium("client.gui.options.OptionGroup").getMethod("getOptions")

    private val optionClass = sodium("client.gui.options.Option")
    private val optionName = optionClass.getMethod("getName")
    private val optionTooltip = optionClass.getMethod("getTooltip")
    private val optionImpact = optionClass.getMethod("getImpact")
    private val optionControl = optionClass.getMethod("getControl")
    private val optionValue = optionClass.getMethod("getValue")
    /**
     * Looked up with an Object parameter, so boxed Boolean, Int and enum values all pass through
     * `set` unchanged.
     */
    private val optionSetValue = optionClass.getMethod("setValue", Any::class.java)
    private val optionReset = optionClass.getMethod("reset")
    private val optionStorage = optionClass.getMethod("getStorage")
    private val optionAvailable = optionClass.getMethod("isAvailable")
    private val optionChanged = optionClass.getMethod("hasChanged")
    private val optionApply = optionClass.getMethod("applyChanges")
    private val optionFlags = optionClass.getMethod("getFlags")

    private val storageSave = sodium("client.gui.options.storage.OptionStorage").getMethod("save")
    private val impactName = sodium("client.gui.options.OptionImpact").getMethod("getLocalizedName")

    private val tickBoxClass = sodium("client.gui.options.control.TickBoxControl")
    private val sliderClass = sodium("client.gui.options.control.SliderControl")
    /**
     * `row` destructures this list as min, max, interval and mode, so it must follow the order of
     * SLIDER_FIELDS; `declared` makes the private fields accessible.
     */
    private val sliderFields: List<Field> = SLIDER_FIELDS.map { declared(sliderClass, it) }

    // Optional: a slider whose `max` field is an `IntSupplier` rather than a constant.
    private val dynamicSliderClass: Class<*>? =
        runCatching {
            sodium("client.gui.options.control.DynamicMaxSliderControl")
        }.getOrNull()
    /**
     * Null exactly when the dynamic slider class failed to load; `row` checks it before testing
     * controls against that class.
     */
    private val dynamicSliderFields: List<Field>? =
        dynamicSliderClass?.let { owner -> SLIDER_FIELDS.map { declared(owner, it) } }

    private val formatterFormat =
        sodium("client.gui.options.control.ControlValueFormatter").getMethod("format", Int::class.javaPrimitiveType)

    private val cyclingClass = sodium("client.gui.options.control.CyclingControl")
    /**
     * Read per control in `choice`: allowedValues supplies the enum constants, and names is
     * indexed by each constant's ordinal.
     */
    private val cyclingValues = declared(cyclingClass, "allowedValues")
    private val cyclingNames = declared(cyclingClass, "names")

    // Sodium's own settings screen, opened for options that can't be shown as a row.
    private val createScreen = sodium("client.gui.SodiumOptionsGUI").getMethod("createScreen", class_437::class.java)
    /**
     * Static accessor invoked with a null receiver, both for the read-only check and to reach the
     * notification settings.
     */
    private val sodiumOptions = sodium("client.SodiumClientMod").getMethod("options")
    private val optionsReadOnly = sodium("client.gui.SodiumGameOptions").getMethod("isReadOnly")

    // Constructor and page list of Sodium's options screen, used to read the pages it builds.
    private val guiPages: Pair<Constructor<*>, Field>? =
        runCatching {
            val gui = sodium("client.gui.SodiumOptionsGUI")
            gui.getDeclaredConstructor(class_437::class.java).also { it.isAccessible = true } to
                declared(gui, "pages")
        }.getOrNull()

    // The "has seen donation prompt" flag, set while the screen above is constructed.
    private val donationSeen: Pair<Field, Field>? =
        runCatching {
            sodium("client.gui.SodiumGameOptions").getField("notifications") to
                sodium("client.gui.SodiumGameOptions\$NotificationSettings").getField("hasSeenDonationPrompt")
        }.getOrNull()

    /**
     * Resolved on first use. Null when the `iris` mod isn't loaded, or when its screen class or a
     * public constructor taking one class_437 can't be found; either case hides the shader page.
     */
    private val shaderPackScreen: Constructor<*>? by lazy {
        if (!FabricLoader.getInstance().isModLoaded(IRIS_ID)) {
            null
        } else {
            runCatching { Class.forName(IRIS_SCREEN).getConstructor(class_437::class.java) }.getOrNull()
        }
    }

    // Pages loaded once and reused for the screen's lifetime.
    private var session: List<Any>? = null

    /**
     * Exceptions thrown inside the target method arrive wrapped in InvocationTargetException, so
     * callers using runCatching catch them too.
     */
    private fun call(method: Method, target: Any?, vararg args: Any?): Any? = method.invoke(target, *args)

    /**
     * Null and anything that isn't a class_2561 become an empty string, which callers then replace
     * with fallbacks through ifBlank.
     */
    private fun text(component: Any?): String = (component as? class_2561)?.string ?: ""

    /**
     * Memoizes the first load. An empty result is cached as well, so later calls don't retry the
     * load.
     */
    private fun session(): List<Any> = session ?: load().also { session = it }

    // Prefers the pages of a constructed options screen, falling back to the page factories.
    private fun load(): List<Any> =
        runCatching { constructed() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: pageFactories.mapNotNull { call(it, null) }

    /**
     * Returns null without building anything when either reflective pair is missing or the
     * notifications object is null.
     */
    private fun constructed(): List<Any>? {
        val (ctor, pagesField) = guiPages ?: return null
        val (notifications, hasSeenDonationPrompt) = donationSeen ?: return null
        val notificationSettings =
            notifications.get(call(sodiumOptions, null)) ?: return null
        val before = hasSeenDonationPrompt.getBoolean(notificationSettings)
        // The flag is forced to true only while the constructor runs, and the finally block
        // restores the previous value even if construction throws.
        hasSeenDonationPrompt.setBoolean(notificationSettings, true)
        try {
            // The parent is null; the screen is only read for its pages and is never shown here.
            val screen = ctor.newInstance(null)
            // Null entries are dropped. A field that isn't a List yields null, which `load` treats
            // like an empty result and falls back to the factories.
            return (pagesField.get(screen) as? List<*>)?.filterNotNull()?.toList()
        } finally {
            hasSeenDonationPrompt.setBoolean(notificationSettings, before)
        }
    }

    /**
     * Flattens every option of every loaded page in page order, loading the session first if
     * needed.
     */
    private fun options(): List<Any> = session().flatMap { (call(pageOptions, it) as List<*>).filterNotNull() }

    /**
     * Loads the session as a side effect. A null read-only result counts as writable, so this is
     * false only for an explicit true or when no page loaded.
     */
    override fun usable(): Boolean =
        call(optionsReadOnly, call(sodiumOptions, null)) != true && session().isNotEmpty()

    override fun pages(): List<SodiumPageRef> {
        val owner = SettingsOwner.mod(SODIUM_ID)
        val shaders = shaderPacks()
        // Indices count every loaded page, skipped ones included, so ids stay aligned with the
        // session positions `groups` resolves. If page 1 has no groups, the page after it is still
        // `sodium:sodium/2`.
        return session().mapIndexedNotNull { index, page ->
            // A page with no groups has nothing to show.
            if ((call(pageGroups, page) as List<*>).isEmpty()) return@mapIndexedNotNull null

            val name = call(pageName, page) as? class_2561
            // The shader page is listed separately below.
            if (shaders != null && name?.string == shaders.label) return@mapIndexedNotNull null

            val id = PAGE_PREFIX + index
            SodiumPageRef(id, text(name).ifBlank { owner.name }, iconFor(name), owner, id, null)
        } + listOfNotNull(shaders)
    }

    private fun iconFor(name: class_2561?): String {
        // `translationKey` is empty when the content isn't a class_2588. Only the display string
        // is lowercased, not the key.
        val translationKey = (name?.method_10851() as? class_2588)?.method_11022() ?: ""
        val key = translationKey + " " + (name?.string ?: "").lowercase()
        // The first ICONS entry whose key is a substring wins, in map order. A name containing
        // `quality` gives `sun`, and no match gives `layers`.
        return ICONS.entries.firstOrNull { key.contains(it.key) }?.value ?: "layers"
    }

    private fun shaderPacks(): SodiumPageRef? {
        val screen = shaderPackScreen ?: return null
        // Builds the screen with the given parent and hands it to SettingsRoutes.pass; a result
        // that isn't a class_437 is silently dropped.
        val open = Consumer<class_437> { parent ->
            (screen.newInstance(parent) as? class_437)?.let { SettingsRoutes.pass(it) }
        }
        return SodiumPageRef(
            IRIS_PAGE,
            class_2561.method_43471(IRIS_TITLE_KEY).string,
            "paintbrush",
            SettingsOwner.mod(IRIS_ID),
            IRIS_PAGE,
            open,
        )
    }

    override fun groups(page: Any, parent: () -> class_437): List<SodiumGroup> {
        val id = page as? String ?: return emptyList()
        // Only ids of the `sodium:sodium/N` form resolve. IRIS_PAGE, a non-numeric suffix or an
        // out-of-range index all yield an empty list.
        val target = id.removePrefix(PAGE_PREFIX).toIntOrNull()?.let { session().getOrNull(it) }
            ?: return emptyList()
        // Each option's key encodes page, group and option position: option 3 of group 1 on page 0
        // becomes `sodium:sodium/0/1/3`.
        return (call(pageGroups, target) as List<*>).filterNotNull().mapIndexed { groupIndex, group ->
            val rows = mutableListOf<SettingRow>()
            val actions = mutableListOf<SodiumAction>()
            (call(groupOptions, group) as List<*>).filterNotNull().forEachIndexed { optionIndex, option ->
                val key = "$id/$groupIndex/$optionIndex"
                // Options that can't be shown as a row open Sodium's own screen instead.
                val row = runCatching { row(key, option) }.getOrNull()
                // A row that throws, such as from a failed value cast, is routed to an action just
                // like a null row.
                if (row != null) rows += row else actions += action(key, option)
            }
            SodiumGroup(null, rows, actions)
        }
    }

    /**
     * Doesn't trigger a load: before the first load nothing can be staged, so it reports false.
     */
    override fun dirty(): Boolean =
        session?.let { options().any { call(optionChanged, it) as Boolean } } ?: false

    /**
     * Has no effect before the first load, because `session` is still null.
     */
    override fun begin() {
        // Drop stale staged values unless there are pending changes.
        if (session != null && !dirty()) undo()
    }

    override fun apply() {
        // Only options reporting hasChanged are committed; with none, no side effects run and
        // nothing is saved.
        val changed = options().filter { call(optionChanged, it) as Boolean }
        if (changed.isEmpty()) return

        // Flags from all applied options are merged by name so each side effect runs at most once,
        // however many options request it.
        val applied = mutableSetOf<String>()
        // A LinkedHashSet saves a storage shared by several options only once, in first-seen
        // order, and only after the side effects have run.
        val storages = LinkedHashSet<Any>()
        changed.forEach { option ->
            call(optionApply, option)
            ((call(optionFlags, option) as? Collection<*>) ?: emptyList<Any>())
                .filterNotNull()
                .forEach { applied += it.toString() }
            call(optionStorage, option)?.let { storages += it }
        }
        sideEffects(applied)
        storages.forEach { call(storageSave, it) }
    }

    override fun undo() {
        // Resets every option on every page, loading the session if it isn't loaded yet.
        options().forEach { call(optionReset, it) }
    }

    // Acts on the flags of the applied options, matched by name.
    private fun sideEffects(applied: Set<String>) {
        val mc = class_310.method_1551()
        // The two renderer calls run only while field_1687 is non-null. Because of the else-if,
        // RENDERER_RELOAD takes precedence and the update call never runs alongside it.
        if (mc.field_1687 != null) {
            if (RENDERER_RELOAD in applied) {
                mc.field_1769.method_3279()
            } else if (RENDERER_UPDATE in applied) {
                mc.field_1769.method_3292()
            }
        }
        // The asset, video-mode and restart effects run whether or not field_1687 is set.
        if (ASSET_RELOAD in applied) {
            mc.method_24041(mc.field_1690.method_42563().method_41753())
            mc.method_1513()
        }
        if (VIDEOMODE_RELOAD in applied) mc.method_22683().method_4475()

        // Records the restart on SodiumBridge instead of acting immediately.
        if (GAME_RESTART in applied) SodiumBridge.restartPending = true
    }

    /**
     * Returns null for a null control or an unrecognised control type, which sends the option to
     * an action. The Boolean and Int casts throw on a mismatched value, and `groups` catches that
     * as well.
     */
    private fun row(index: String, option: Any): SettingRow? {
        val control = call(optionControl, option) ?: return null
        val dynamic = dynamicSliderFields
        val kind = when {
            tickBoxClass.isInstance(control) -> {
                val value = call(optionValue, option) as Boolean
                SettingKind.Toggle(value) { set(option, it) }
            }

            // The fourth field, mode, is passed on as the value formatter.
            sliderClass.isInstance(control) -> sliderFields.let { (min, max, interval, mode) ->
                slider(option, min.getInt(control), max.getInt(control), interval.getInt(control), mode.get(control))
            }

            // Tested after the fixed slider, so a control matching both takes the fixed path. Max
            // is read from the IntSupplier once, when the row is built.
            dynamic != null && dynamicSliderClass?.isInstance(control) == true -> dynamic.let { (min, max, interval, mode) ->
                slider(
                    option,
                    min.getInt(control),
                    (max.get(control) as IntSupplier).asInt,
                    interval.getInt(control),
                    mode.get(control),
                )
            }

            cyclingClass.isInstance(control) -> choice(option, control)
            else -> null
        } ?: return null

        return SettingRow(
            index,
            text(call(optionName, option)),
            hint(option),
            kind,
            call(optionAvailable, option) as Boolean,
        )
    }

    private fun slider(option: Any, min: Int, max: Int, interval: Int, formatter: Any?): SettingKind {
        // A zero or negative interval is treated as 1.
        val step = interval.coerceAtLeast(1)
        val value = call(optionValue, option) as Int
        fun format(v: Int): String =
            formatter?.let { text(call(formatterFormat, it, v)) }?.ifBlank { null } ?: v.toString()

        // An empty range is shown as a single fixed choice.
        if (max <= min) return SettingKind.Choice(listOf(format(value)), 0) { }
        // Rounds the offset from min to whole steps, then clamps. With min 2, max 10 and step 4, a
        // raw 7.1 gives 5.1 / 4 = 1.275, which rounds to 1, so 6; 9.5 gives 1.875, which rounds to
        // 2, so 10.
        val snap = { v: Float -> (min + ((v - min) / step).roundToInt() * step).coerceIn(min, max) }
        // Both the label and the setter snap, so the staged value stays within min and max.
        return SettingKind.Range(
            value.toFloat(),
            min.toFloat()..max.toFloat(),
            step.toFloat(),
            true,
            { format(snap(it)) },
            { set(option, snap(it)) },
        )
    }

    private fun choice(option: Any, control: Any): SettingKind? {
        // With no enum constants in allowedValues the method returns null, and the option becomes
        // an action.
        val values = (cyclingValues.get(control) as? Array<*>)?.filterIsInstance<Enum<*>>().orEmpty()
        if (values.isEmpty()) return null
        val names = (cyclingNames.get(control) as? Array<*>)?.toList().orEmpty()
        val current = call(optionValue, option) as? Enum<*> ?: return null
        // The current value is listed first when the control doesn't allow it.
        val all = if (current in values) values else listOf(current) + values
        return SettingKind.Choice(
            all.map { value -> text(names.getOrNull(value.ordinal)).ifBlank { value.name } },
            all.indexOf(current),
        ) { index -> all.getOrNull(index)?.let { set(option, it) } }
    }

    private fun action(key: String, option: Any): SodiumAction {
        // Each lookup is guarded on its own, so a failing option still yields an action whose
        // label falls back to the row key and whose enabled state falls back to true.
        val label = runCatching { text(call(optionName, option)) }.getOrDefault(key)
        val enabled = runCatching { call(optionAvailable, option) as Boolean }.getOrDefault(true)
        val hint = runCatching { hint(option) }.getOrNull()
        return SodiumAction(key, label, hint ?: "Opens in Sodium's own settings screen.", enabled) { host: class_437 ->
            openSodium(host)
        }
    }

    private fun openSodium(parent: class_437) {
        // Static call with a null receiver; a result that isn't a class_437 opens nothing.
        val screen = call(createScreen, null, parent) as? class_437 ?: return
        SettingsRoutes.pass(screen)
    }

    private fun set(option: Any, value: Any) {
        // Only stages the value: `apply` commits it through applyChanges, and `undo` discards it
        // through reset.
        call(optionSetValue, option, value)
    }

    private fun restarts(option: Any): Boolean =
        ((call(optionFlags, option) as? Collection<*>) ?: emptyList<Any>()).any { it.toString() == GAME_RESTART }

    // Tooltip, performance impact and restart note, separated by blank lines.
    private fun hint(option: Any): String? {
        // Empty parts are skipped. With none at all, null is returned so `action` can substitute
        // its default sentence.
        val parts = mutableListOf<String>()
        text(call(optionTooltip, option)).takeIf { it.isNotBlank() }?.let { parts += it }
        call(optionImpact, option)?.let { impact ->
            parts += class_2561.method_43469(IMPACT_KEY, call(impactName, impact) as class_2561).string
        }
        if (restarts(option)) parts += "Needs a game restart to take effect."
        return parts.joinToString("\n\n").ifBlank { null }
    }

    companion object {
        private const val SODIUM_ID = "sodium"
        /**
         * Joined with a session index in `pages` and stripped again in `groups`. IRIS_PAGE doesn't
         * start with it, so `groups` returns nothing for that page.
         */
        private const val PAGE_PREFIX = "sodium:sodium/"
        private const val IMPACT_KEY = "sodium.options.performance_impact_string"

        /**
         * Matched against the toString of each applied option's flags in `sideEffects` and
         * `restarts`.
         */
        private const val RENDERER_RELOAD = "REQUIRES_RENDERER_RELOAD"
        private const val RENDERER_UPDATE = "REQUIRES_RENDERER_UPDATE"
        private const val ASSET_RELOAD = "REQUIRES_ASSET_RELOAD"
        private const val VIDEOMODE_RELOAD = "REQUIRES_VIDEOMODE_RELOAD"
        private const val GAME_RESTART = "REQUIRES_GAME_RESTART"

        private const val IRIS_ID = "iris"
        private const val IRIS_PAGE = "sodium:iris/0"
        private const val IRIS_TITLE_KEY = "options.iris.shaderPackSelection"
        private const val IRIS_SCREEN = "net.irisshaders.iris.gui.screen.ShaderPackScreen"

        // Factory method names on `SodiumGameOptionPages`, in sidebar order.
        private val PAGES = listOf("general", "quality", "performance", "advanced")

        /**
         * Checked by substring in insertion order in `iconFor`, so earlier entries win when
         * several keys match.
         */
        private val ICONS = mapOf(
            "general" to "hud",
            "quality" to "sun",
            "performance" to "lightning-01",
            "advanced" to "cog",
            "shader" to "paintbrush",
        )

        private val SLIDER_FIELDS = listOf("min", "max", "interval", "mode")

        /**
         * Checks only two classes and doesn't initialize them. The constructor resolves many more
         * classes and members, so true doesn't ensure construction succeeds.
         */
        fun supported(): Boolean =
            present("client.gui.SodiumGameOptionPages") && present("client.gui.options.OptionPage")

        private fun present(name: String): Boolean =
            runCatching {
                Class.forName("net.caffeinemc.mods.sodium.$name", false, SodiumLegacyBridge::class.java.classLoader)
            }.isSuccess

        private fun declared(owner: Class<*>, name: String): Field =
            owner.getDeclaredField(name).also { it.isAccessible = true }

        /**
         * Uses the one-argument forName, which initializes the class, unlike `present`.
         */
        private fun sodium(name: String): Class<*> = Class.forName("net.caffeinemc.mods.sodium.$name")
    }
}
