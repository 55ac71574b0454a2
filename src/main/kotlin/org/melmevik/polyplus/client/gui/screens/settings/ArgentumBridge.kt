package org.melmevik.polyplus.client.gui.screens.settings

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_85740840
import org.slf4j.LoggerFactory
import java.lang.reflect.Method
import java.util.Collections
import kotlin.math.roundToInt

/**
 * Renders Argentum's video options through our own settings UI.
 *
 * The option pages are read at runtime through reflection on the Celeritas option API, so their
 * localized names, allowed values and value formatters come from the options themselves. When the
 * structure cannot be read, the routes fall back to Argentum's own options screen.
 */
internal class ArgentumBridge private constructor() {
    // dev.rdh.argentum.impl.gui.ArgentumOptionPages.create()
    private val createPages = Class.forName("dev.rdh.argentum.impl.gui.ArgentumOptionPages").getMethod("create")

    // org.taumc.celeritas.api.options.structure.OptionPage
    private val pageClass = celeritas("api.options.structure.OptionPage")
    private val pageId = pageClass.getMethod("getId")
    private val pageName = pageClass.getMethod("getName")
    private val pageGroups = pageClass.getMethod("getGroups")
    private val pageOptions = pageClass.getMethod("getOptions")

    private val identifierClass = celeritas("api.options.OptionIdentifier")
    private val identifierModId = identifierClass.getMethod("getModId")
    private val identifierPath = identifierClass.getMethod("getPath")

    private val groupClass = celeritas("api.options.structure.OptionGroup")
    private val groupOptions = groupClass.getMethod("getOptions")

    private val optionClass = celeritas("api.options.structure.Option")
    private val optionId = optionClass.getMethod("getId")
    private val optionName = optionClass.getMethod("getName")
    private val optionTooltip = optionClass.getMethod("getTooltip")
    private val optionImpact = optionClass.getMethod("getImpact")
    private val optionControl = optionClass.getMethod("getControl")
    private val optionValue = optionClass.getMethod("getValue")
    private val optionSetValue = optionClass.getMethod("setValue", Any::class.java)
    private val optionReset = optionClass.getMethod("reset")
    private val optionStorage = optionClass.getMethod("getStorage")
    private val optionAvailable = optionClass.getMethod("isAvailable")
    private val optionChanged = optionClass.getMethod("hasChanged")
    private val optionApply = optionClass.getMethod("applyChanges")
    private val optionFlags = optionClass.getMethod("getFlags")

    private val storageSave = celeritas("api.options.structure.OptionStorage").getMethod("save", Set::class.java)
    private val impactName = celeritas("api.options.structure.OptionImpact").getMethod("getLocalizedName")

    private val tickBoxClass = celeritas("api.options.control.TickBoxControl")

    private val sliderClass = celeritas("api.options.control.SliderControl")
    private val sliderMin = declared(sliderClass, "min")
    private val sliderMax = declared(sliderClass, "max")
    private val sliderInterval = declared(sliderClass, "interval")
    private val sliderFormatter = declared(sliderClass, "mode")
    private val formatterFormat =
        celeritas("api.options.control.ControlValueFormatter").getMethod("format", Int::class.javaPrimitiveType)

    private val cyclingClass = celeritas("api.options.control.CyclingControl")
    private val cyclingValues = declared(cyclingClass, "allowedValues")
    private val cyclingNames = cyclingClass.getMethod("getNames")

    // org.embeddedt.embeddium.impl.gui.framework.TextComponent: literal, translatable or styled.
    private val textClass = embeddium("gui.framework.TextComponent")
    private val literalClass = embeddium("gui.framework.TextComponent\$Literal")
    private val literalText = literalClass.getMethod("text")
    private val translatableClass = embeddium("gui.framework.TextComponent\$Translatable")
    private val translatableKeys = translatableClass.getMethod("keys")
    private val translatableArgs = translatableClass.getMethod("args")
    private val styledClass = embeddium("gui.framework.TextComponent\$Styled")
    private val styledInner = styledClass.getMethod("inner")

    /** Posts the option GUI construction event with the collected pages, so other mods can add their own. Null when the event cannot be found. */
    private val postConstruction: ((List<Any>) -> Unit)? = runCatching {
        // If any lookup here fails, postConstruction is null and pages are used without the event.
        val eventClass = celeritas("api.OptionGUIConstructionEvent")
        val constructor = eventClass.getConstructor(List::class.java)
        val bus = eventClass.getField("BUS").get(null)
        val post = bus.javaClass.getMethod("post", celeritas("api.eventbus.EmbeddiumEvent"))
        val poster: (List<Any>) -> Unit = { pages ->
            post.invoke(bus, constructor.newInstance(pages))
        }
        poster
    }.getOrNull()

    /**
     * The option pages collected for the current edit. Edits go straight to these options; [apply]
     * commits them and [undo] resets them. Null until the pages are collected again.
     */
    private var session: List<Any>? = null

    private fun call(method: Method, target: Any?, vararg args: Any?) = method.invoke(target, *args)

    /**
     * Pages are collected on first use and reused until session is cleared.
     */
    private fun session() = session ?: collectPages().also { session = it }

    private fun collectPages(): List<Any> {
        // The list is mutable only so the construction event can add to it.
        val pages = (call(createPages, null) as List<*>).filterNotNull().toMutableList()
        // Hand the pages to other mods through the construction event. If posting fails, anything
        // added is dropped again.
        val base = pages.toList()
        // The list is mutable so listeners can add pages. On failure, only pages outside the
        // original set are dropped. A page a listener removed before failing stays removed.
        postConstruction?.let { post -> runCatching { post(pages) }.onFailure { pages.retainAll(base.toSet()) } }
        return pages
    }

    private fun options() = session().flatMap { page -> (call(pageOptions, page) as List<*>).filterNotNull() }

    /** Whether any option pages were collected. */
    fun usable(): Boolean = session().isNotEmpty()

    @Suppress("UNCHECKED_CAST")
    fun pages(): List<ArgentumPageRef> = session().mapNotNull { page ->
        val groups = call(pageGroups, page) as List<*>
        // Pages without groups get no entry but stay in the session, so groups(id) can still
        // resolve them.
        if (groups.isEmpty()) return@mapNotNull null // empty categories show no entry
        val identifier = call(pageId, page)
        val modId = call(identifierModId, identifier) as String
        val path = call(identifierPath, identifier) as String
        val owner = owner(modId)
        ArgentumPageRef(
            id = idOf(page),
            // A page without a name is labelled by its owner.
            label = text(call(pageName, page)).ifBlank { owner.name },
            icon = iconFor(path),
            owner = owner,
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun groups(id: String): List<ArgentumGroup>? {
        val page = session().firstOrNull { idOf(it) == id } ?: return null
        return (call(pageGroups, page) as List<*>).filterNotNull().map { group ->
            val rows = mutableListOf<SettingRow>()
            val actions = mutableListOf<ArgentumAction>()
            // An option the renderer cannot draw still gets a button, so Argentum never loses a setting.
            (call(groupOptions, group) as List<*>).filterNotNull()
                .forEach { option ->
                    val row = runCatching { row(option) }.getOrNull()
                    // A row that is null or throws turns the option into a button.
                    if (row != null) rows.add(row) else actions.add(action(option))
                }
            ArgentumGroup(title = null, rows = rows, actions = actions)
        }
    }

    /**
     * With no session, this reports clean without collecting pages just to check.
     */
    fun dirty(): Boolean = session != null && options().any { call(optionChanged, it) as Boolean }

    /** Drops the collected pages unless there are pending changes, so the next access collects a fresh set. */
    fun begin() {
        // A session with pending edits is kept so they survive reopening. Otherwise the next
        // access re-reads every page.
        if (!dirty()) session = null
    }

    /** Applies every changed option, saves each storage once and runs the side effects the flags ask for. */
    fun apply() {
        val changed = options().filter { call(optionChanged, it) as Boolean }
        // With nothing changed, no storage is saved and no side effect runs.
        if (changed.isEmpty()) return
        val flags = linkedSetOf<Any>()
        // The linked set makes an option storage shared by several options save only once, in
        // first-seen order.
        val storages = linkedSetOf<Any>()
        changed.forEach { option ->
            call(optionApply, option)
            @Suppress("UNCHECKED_CAST")
            (call(optionFlags, option) as Collection<Any?>).filterNotNullTo(flags)
            call(optionStorage, option)?.let { storages.add(it) }
        }
        // Storages get a read-only view, so they cannot alter the flags sideEffects reads
        // afterwards.
        val saved: Set<Any> = Collections.unmodifiableSet(flags)
        storages.forEach { storage -> call(storageSave, storage, saved) }
        // Flags are matched by their string form against the constants below, never by type.
        sideEffects(flags.map(Any::toString).toSet())
    }

    /**
     * Every option is reset, changed or not. The session itself is kept.
     */
    fun undo() = options().forEach { option -> call(optionReset, option) }

    /** Runs what the flags of the applied options ask for. */
    private fun sideEffects(flags: Set<String>) {
        val minecraft = Minecraft.m_20213497()
        // Each ?. skips the step while that field is null.
        if (RENDERER_RELOAD in flags) minecraft.f_48619021?.m_12518137()
        if (RENDERER_UPDATE in flags) minecraft.f_48619021?.m_75387701()
        if (ASSET_RELOAD in flags) minecraft.m_16950819()
        // Only ever set here. Nothing in this class clears it.
        if (GAME_RESTART in flags) restartPending = true
    }

    /**
     * An identifier with mod id "foo" and path "bar" gives "argentum:foo/bar". pages and groups
     * rely on this same format to match.
     */
    private fun idOf(page: Any): String =
        call(pageId, page).let { "argentum:${call(identifierModId, it)}/${call(identifierPath, it)}" }

    private fun row(option: Any): SettingRow? {
        val key = call(optionId, option).toString()
        val name = text(call(optionName, option))
        val enabled = call(optionAvailable, option) as Boolean
        val control = call(optionControl, option) ?: return null
        val kind = when {
            tickBoxClass.isInstance(control) -> SettingKind.Toggle(call(optionValue, option) as Boolean) {
                set(option, it)
            }
            sliderClass.isInstance(control) -> slider(option, control)
            cyclingClass.isInstance(control) -> choice(option, control)
            else -> null
        } ?: return null
        return SettingRow(key, name, hint(option), kind, enabled)
    }

    private fun slider(option: Any, control: Any): SettingKind {
        val min = sliderMin.getInt(control)
        val max = sliderMax.getInt(control)
        // The interval is kept at 1 or more so snap never divides by zero.
        val step = sliderInterval.getInt(control).coerceAtLeast(1)
        val formatter = sliderFormatter.get(control)
        val label: (Int) -> String = {
            if (formatter != null) text(call(formatterFormat, formatter, it)) else it.toString()
        }
        // A non-Int value throws here. groups then catches it and shows the option as a button
        // instead.
        val current = (call(optionValue, option) as Int)
        // A range that collapsed to a single value cannot draw a slider, so it shows as one fixed choice.
        if (max <= min) return SettingKind.Choice(listOf(label(current)), 0) {}
        // One snap rule keeps the drawn position and the committed value on the same stop, so the
        // value under the cursor is the one that gets applied.
        fun snap(fraction: Float) = (min + ((fraction - min) / step).roundToInt() * step).coerceIn(min, max)
        // snap rounds to the nearest stop counted from min, then clamps. For example, with min 2,
        // max 32 and step 5, a fraction of 14.6 gives (12.6 / 5) = 2.52, which rounds to 3, so the
        // value is 2 + 15 = 17. A fraction of 31.9 gives 32 after the clamp.
        return SettingKind.Range(
            value = current.toFloat(),
            range = min.toFloat()..max.toFloat(),
            step = step.toFloat(),
            live = true,
            text = { label(snap(it)) },
            set = { set(option, snap(it)) },
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun choice(option: Any, control: Any): SettingKind? {
        // If allowedValues is not an array or is empty, there is no row, and the option becomes a
        // button.
        val allowed = (cyclingValues.get(control) as? Array<Any?>)?.toList() ?: return null
        if (allowed.isEmpty()) return null
        val names = (call(cyclingNames, control) as? Array<Any?>)?.toList() ?: emptyList()
        val current = call(optionValue, option)
        val index = allowed.indexOf(current)
        // Each label uses the control's name for that index when it resolves to non-blank text.
        // Otherwise it uses the value's toString.
        val items = allowed.mapIndexed { i, value -> names.getOrNull(i)?.let(::text)?.takeIf(String::isNotBlank) ?: value.toString() }
        // A current value outside the allowed list is shown as an extra first entry.
        val values = if (index >= 0) allowed else listOf(current) + allowed
        val labels = if (index >= 0) items else listOf(current.toString()) + items
        // An index outside values writes nothing.
        return SettingKind.Choice(labels, values.indexOf(current)) { i -> values.getOrNull(i)?.let { set(option, it) } }
    }

    /** A button that opens Argentum's own screen, for an option that cannot be drawn here. */
    private fun action(option: Any): ArgentumAction {
        // Each read is guarded separately because this option already failed in row. The defaults
        // are the id string, the key, available, and no hint.
        val key = runCatching { call(optionId, option).toString() }.getOrElse { option.toString() }
        val name = runCatching { text(call(optionName, option)) }.getOrElse { key }
        val avail = runCatching { call(optionAvailable, option) as Boolean }.getOrDefault(true)
        val hint = runCatching { hint(option) }.getOrNull()
        return ArgentumAction(
            key = key,
            label = name,
            hint = hint ?: "Opens in Argentum's own settings screen.",
            enabled = avail,
            run = { host -> openArgentum(host) },
        )
    }

    private fun set(option: Any, value: Any?) {
        call(optionSetValue, option, value)
    }

    private fun hint(option: Any): String? {
        val parts = mutableListOf<String>()
        // strictLoc drops an untranslated tooltip, so a raw key is never shown.
        text(call(optionTooltip, option), strictLoc = true).takeIf(String::isNotBlank)?.let(parts::add)
        call(optionImpact, option)?.let { impact ->
            val name = text(call(impactName, impact))
            // A translation equal to the key counts as missing, and the English text is used
            // instead.
            parts.add(C_38554624.m_54126296(IMPACT_KEY, name).takeIf { it != IMPACT_KEY } ?: "Performance impact: $name")
        }
        val flags = call(optionFlags, option) as? Collection<*> ?: emptyList<Any>()
        if (flags.any { it.toString() == "REQUIRES_GAME_RESTART" }) parts.add("Needs a game restart to take effect.")
        // Parts are separated by a blank line. With no parts the hint is null.
        return parts.joinToString("\n\n").takeIf(String::isNotBlank)
    }

    /**
     * Resolves an Embeddium TextComponent to plain text without formatting codes. A translatable
     * uses the first key that has a translation; with [strictLoc], one without any gives "".
     */
    private fun text(component: Any?, strictLoc: Boolean = false): String {
        val raw = when {
            component == null -> ""
            literalClass.isInstance(component) -> call(literalText, component) as? String ?: ""
            translatableClass.isInstance(component) -> {
                val keys = (call(translatableKeys, component) as List<*>).filterIsInstance<String>()
                // Arguments that are TextComponents are resolved first, so nested components
                // format as text.
                val args = (call(translatableArgs, component) as List<*>).map { if (textClass.isInstance(it)) text(it) else it }.toTypedArray()
                // The first key whose lookup differs from itself wins. Without strictLoc the first
                // key is used even when untranslated. With strictLoc the result is "".
                val key = keys.firstOrNull { C_38554624.m_54126296(it) != it }
                    ?: (if (strictLoc) null else keys.firstOrNull())
                    ?: return ""
                C_38554624.m_54126296(key, *args)
            }
            styledClass.isInstance(component) -> text(call(styledInner, component), strictLoc)
            else -> component.toString()
        }
        // This removes each § together with the character after it.
        return raw.replace(FORMATTING, "")
    }

    /**
     * A page from a mod that is not loaded is credited to Argentum.
     */
    private fun owner(modId: String): SettingsOwner =
        if (FabricLoader.getInstance().isModLoaded(modId)) SettingsOwner.mod(modId) else SettingsOwner.mod(ARGENTUM_ID)

    /**
     * Substring checks run in order and the first match wins. A path containing both "general" and
     * "shader" gets "hud".
     */
    private fun iconFor(path: String): String = when {
        "general" in path -> "hud"
        "quality" in path -> "sun"
        "performance" in path -> "lightning-01"
        "advanced" in path -> "cog"
        "shader" in path -> "paintbrush"
        else -> "layers"
    }

    companion object {
        private const val ARGENTUM_ID = "argentum"
        private const val PAGES_CLASS = "dev.rdh.argentum.impl.gui.ArgentumOptionPages"

        /** Argentum's own video settings screen. */
        private const val SCREEN_CLASS = "dev.rdh.argentum.impl.gui.VideoOptionsScreen"
        private const val IMPACT_KEY = "sodium.options.performance_impact_string"
        private const val RENDERER_RELOAD = "REQUIRES_RENDERER_RELOAD"
        private const val RENDERER_UPDATE = "REQUIRES_RENDERER_UPDATE"
        private const val ASSET_RELOAD = "REQUIRES_ASSET_RELOAD"
        private const val GAME_RESTART = "REQUIRES_GAME_RESTART"
        private val FORMATTING = Regex("§.")

        private val logger = LoggerFactory.getLogger("polyplus/argentum-settings")

        /** Argentum's display name, or null when it is not installed. */
        val modName by lazy {
            runCatching {
                // An empty Optional maps to null. A lookup that throws also gives null.
                FabricLoader.getInstance().getModContainer(ARGENTUM_ID).map { it.metadata.name }.orElse(null)
            }.getOrNull()
        }

        /** Set once an applied option needs a game restart. */
        var restartPending = false
            private set

        private val instance by lazy {
            // Construction resolves every reflected member up front. Any missing class, method or
            // field fails it, and the whole bridge is then unavailable.
            if (!FabricLoader.getInstance().isModLoaded(ARGENTUM_ID)) null
            else runCatching { ArgentumBridge() }.onFailure(::fail).getOrNull()
        }

        /**
         * Once set, it is never cleared, so get returns null for the rest of the run.
         */
        private var failed = false

        private fun fail(t: Throwable) {
            // Only the first failure is logged.
            if (failed) return
            failed = true
            logger.warn("Could not read Argentum's options, video settings will open Argentum's own screen", t)
        }

        /** Null when Argentum is absent or its options could not be read. */
        fun get(): ArgentumBridge? = if (failed) null else instance

        /** Runs [block] against the bridge; without one, or when [block] fails, returns [fallback]. A failure disables the bridge. */
        fun <T> guard(fallback: T, block: (ArgentumBridge) -> T): T {
            val bridge = get() ?: return fallback
            // A failure inside block disables the bridge for every later call, not just this one.
            return runCatching { block(bridge) }.getOrElse { fail(it); fallback }
        }

        fun openArgentum(parent: C_85740840?) {
            val screen = runCatching {
                // The screen needs a constructor taking the parent screen. If that lookup or the
                // construction fails, it is logged and nothing opens.
                Class.forName(SCREEN_CLASS).getConstructor(C_85740840::class.java).newInstance(parent) as? C_85740840
            }.onFailure { logger.warn("Could not open Argentum's video settings", it) }.getOrNull() ?: return
            SettingsRoutes.pass(screen)
        }

        private fun declared(owner: Class<*>, name: String) =
            owner.getDeclaredField(name).apply { isAccessible = true }

        private fun celeritas(name: String) = Class.forName("org.taumc.celeritas.$name")

        private fun embeddium(name: String) = Class.forName("org.embeddedt.embeddium.impl.$name")
    }
}
