/*
 * Connects the pack selection screen to optional mods through reflection. Each mod's classes,
 * constructors, methods and fields are looked up once, in lazy properties that first check whether
 * the mod is loaded. When a mod is absent or a reflective call fails, the public functions fall
 * back to a neutral result: the plain block, false, an empty list, null or nothing at all. So
 * callers need no mod checks of their own. The only mutable state is the nesting counter that
 * turns hidden-pack filtering off around blocks.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.file.Path
import java.util.function.Consumer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.packs.PackSelectionModel
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.client.input.KeyEvent
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.PackRepository
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.mixin.client.access.PackModelAccessor
import org.melmevik.polyplus.mixin.client.access.PackSelectionScreenAccessor

internal object PackBridges {
    private val loader get() = FabricLoader.getInstance()

    /**
     * True if either the main screen constructors or the options screen constructor resolved;
     * reading it forces both lazy lookups.
     */
    val packedPacksLoaded: Boolean get() = packedPacks != null || packedPacksOptions != null

    /**
     * The false flag loads the class without initializing it, so only its presence is tested, and
     * the answer is cached after the first read.
     */
    val packedPacksLinks: Boolean by lazy {
        packedPacksPresent && runCatching {
            Class.forName("io.github.fishstiz.packed_packs.pack.PackNodeRepository", false, PackBridges::class.java.classLoader)
        }.isSuccess
    }

    /** Run [block] with a selection model's hidden packs shown; restores the flag afterwards. */
    fun <T> withHidden(model: PackSelectionModel, block: () -> T): T {
        val method = filterHidden
        // If the method is unresolved or the model does not implement its interface, the block
        // runs with nothing toggled.
        if (method == null || !method.declaringClass.isInstance(model)) return block()
        // Only the outermost call turns the filter off. If that invoke fails, the counter stays
        // untouched, so the finally block never re-enables a filter that was never disabled.
        if (showingHidden == 0 && runCatching { method.invoke(model, false) }.isFailure) return block()
        showingHidden++
        try {
            return block()
        } finally {
            // Example: nested calls raise the counter to 2, the inner finally drops it to 1 and
            // leaves the filter off, and only the outer one reaching 0 calls filterHidden(true).
            // The counter has no locking.
            if (--showingHidden == 0) runCatching { method.invoke(model, true) }
        }
    }

    /**
     * True when some registered widget reports itself visible for this entry.
     */
    fun configurable(entry: PackSelectionModel.Entry): Boolean = packConfigWidget(entry) != null

    fun configure(entry: PackSelectionModel.Entry) {
        val bridge = respackoptsWidgets ?: return
        val widget = packConfigWidget(entry) ?: return
        // Any exception thrown by the widget's click handler is swallowed.
        runCatching { bridge.onClick.invoke(widget, entry) }
    }

    /**
     * Reads and clears a static flag, so each request yields true exactly once; later calls return
     * false until the flag is set again.
     */
    fun consumeForcedReload(): Boolean {
        val bridge = forceReloadField ?: return false
        return runCatching {
            val requested = bridge.getBoolean(null)
            if (requested) bridge.setBoolean(null, false)
            requested
        }.getOrDefault(false)
    }

    fun online(screen: PackSelectionScreen): List<PackOnlineAction> {
        val bridge = resourcify ?: return emptyList()
        val buttons = runCatching {
            // A null project type for this key gives an empty list without calling getButtons.
            val type = bridge.getType.invoke(bridge.instance, "resourcePack.title") ?: return@runCatching emptyList<Any?>()
            // A result that is not a list becomes null, and the function returns an empty list.
            bridge.getButtons.invoke(bridge.instance, screen, type) as? List<*>
        }.getOrNull() ?: return emptyList()
        // Only Button instances are kept. The first maps to browsing and every later one to
        // updating, so three buttons give browse, update, update.
        return buttons.filterIsInstance<Button>().mapIndexed { index, button ->
            if (index == 0) PackOnlineAction("cloud", "Browse packs online") { press(button) }
            else PackOnlineAction("refresh", "Update packs") { press(button) }
        }
    }

    fun packedPacksScreen(screen: PackSelectionScreen, previous: Screen?): Screen? {
        val packsScreen = packedPacksMain(screen, previous)
        // The options screen is tried only when the main screen could not be built.
        val optionsScreen = if (packsScreen == null) {
            packedPacksOptions?.let { runCatching { it.newInstance(previous) as Screen }.getOrNull() }
        } else null
        return packsScreen ?: optionsScreen
    }

    /**
     * withClient records which constructor shape was found, so the Minecraft instance is passed
     * only when that constructor takes it.
     */
    private class PackedPacks(val args: Constructor<*>, val screen: Constructor<*>, val withClient: Boolean)

    private fun press(button: Button) {
        /**
         * Simulates an Enter key press with zero scancode and no modifiers; failures are ignored.
         */
        runCatching { button.onPress(KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0) as InputWithModifiers) }
    }

    private val packedPacksPresent by lazy { loader.isModLoaded("packed_packs") }

    private val packedPacks: PackedPacks? by lazy {
        if (!packedPacksPresent) return@lazy null
        // Tries two package locations for the arguments class; the first that loads wins, and if
        // neither loads there is no bridge.
        val argsClass = listOf(
            "io.github.fishstiz.packed_packs.gui.screens.PackSelectionScreenArgs",
            "io.github.fishstiz.packed_packs.gui.metadata.PackSelectionScreenArgs",
        ).firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() } ?: return@lazy null
        runCatching {
            val args = argsClass.getConstructor(PackRepository::class.java, Consumer::class.java, Path::class.java, Component::class.java)
            val screenClass = Class.forName("io.github.fishstiz.packed_packs.gui.screens.PackedPacksScreen")
            // Prefers the (Screen, args) constructor and falls back to (Minecraft, Screen, args);
            // if both are missing, the outer runCatching yields null.
            runCatching {
                PackedPacks(args, screenClass.getConstructor(Screen::class.java, argsClass), withClient = false)
            }.getOrElse {
                PackedPacks(args, screenClass.getConstructor(Minecraft::class.java, Screen::class.java, argsClass), withClient = true)
            }
        }.getOrNull()
    }

    private val packedPacksOptions: Constructor<*>? by lazy {
        if (!packedPacksPresent) return@lazy null
        runCatching { Class.forName("io.github.fishstiz.packed_packs.gui.screens.OptionsScreen").getConstructor(Screen::class.java) }.getOrNull()
    }

    private fun packedPacksMain(screen: PackSelectionScreen, previous: Screen?): Screen? {
        val bridge = packedPacks ?: return null
        val accessor = screen as PackSelectionScreenAccessor
        // A model that does not implement the accessor means no screen.
        val packModel = accessor.`polyplus$model`() as? PackModelAccessor ?: return null
        return runCatching {
            // The argument order (repository, output callback, pack directory, title) must match
            // the constructor looked up for the arguments class.
            val args = bridge.args.newInstance(packModel.`polyplus$repository`(), packModel.`polyplus$output`(), accessor.`polyplus$packDir`(), screen.title)
            if (bridge.withClient) bridge.screen.newInstance(Minecraft.getInstance(), previous, args) as Screen
            else bridge.screen.newInstance(previous, args) as Screen
        }.getOrNull()
    }

    private const val PACKED_PACKS = "io.github.fishstiz.packed_packs.gui"
    private val filterHidden by lazy {
        if (!packedPacksPresent) null
        else runCatching {
            Class.forName("io.github.fishstiz.packed_packs.transform.interfaces.FilterableModel")
                .getMethod("packed_packs\$filterHidden", Boolean::class.java)
        }.getOrNull()
    }
    /**
     * Nesting depth of withHidden calls; zero means the filter is in its normal state.
     */
    private var showingHidden = 0

    private val respackoptsLoaded by lazy { loader.isModLoaded("respackopts") }
    private val resourcifyLoaded by lazy { loader.isModLoaded("resourcify") }

    private class Resourcify(val instance: Any, val getType: Method, val getButtons: Method)

    /**
     * Any missing class, field or method leaves this null, and online then returns an empty list.
     */
    private val resourcify: Resourcify? by lazy {
        if (!resourcifyLoaded) return@lazy null
        runCatching {
            val addition = Class.forName("dev.dediamondpro.resourcify.gui.injections.PackScreensAddition")
            val projectType = Class.forName("dev.dediamondpro.resourcify.services.ProjectType")
            Resourcify(
                addition.getField("INSTANCE").get(null),
                addition.getMethod("getType", String::class.java),
                addition.getMethod("getButtons", Screen::class.java, projectType),
            )
        }.getOrNull()
    }

    private class Widgets(val field: Field, val visible: Method, val onClick: Method)

    private val respackoptsWidgets: Widgets? by lazy {
        if (!respackoptsLoaded) return@lazy null
        runCatching {
            val entryWidget = Class.forName("dev.jfronny.libjf.entrywidgets.api.v0.ResourcePackEntryWidget")
            Widgets(
                entryWidget.getField("WIDGETS"),
                entryWidget.getMethod("isVisible", PackSelectionModel.Entry::class.java, Boolean::class.java),
                entryWidget.getMethod("onClick", PackSelectionModel.Entry::class.java),
            )
        }.getOrNull()
    }

    private val forceReloadField by lazy {
        if (!respackoptsLoaded) null
        else runCatching { Class.forName("dev.jfronny.respackopts.RespackoptsClient").getField("forcePackReload") }.getOrNull()
    }

    private fun packConfigWidget(entry: PackSelectionModel.Entry): Any? {
        val bridge = respackoptsWidgets ?: return null
        // The static widget collection is read on every call, so widgets registered after lookup
        // are still seen; anything that is not an Iterable gives null.
        val widgets = runCatching { bridge.field.get(null) as? Iterable<*> }.getOrNull() ?: return null
        // An entry counts as mutable unless it is both fixed in position and required; for
        // example, fixed but not required gives true.
        val mutable = !entry.isFixedPosition() || !entry.isRequired()
        // Returns the first non-null widget whose visibility check returns true; a widget whose
        // check throws is treated as invisible and skipped.
        return widgets.firstOrNull { widget ->
            widget != null && runCatching {
                bridge.visible.invoke(widget, entry, mutable) as Boolean
            }.getOrDefault(false)
        }
    }
}
