/*
 * Exposes another installed mod's menus through reflection, so the client can list and open them
 * without linking against that mod at compile time. On first use of actions, resolve looks up
 * classes under the ROOT package and builds one callable per entry it can wire up. An entry is
 * left out when its class, constructor or method is missing. Callers check entries or has and then
 * call open, which runs the stored action and logs failures instead of throwing them. The display
 * name, the logo and the openScreen handle are each resolved lazily and then cached.
 */
package org.melmevik.polyplus.compat

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.lang.reflect.Method
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

object LinkedModMenus {
    /**
     * The declaration order here sets the order that entries reports.
     */
    enum class Entry { Friends, Wardrobe, Screenshots, Host, FriendsWorlds, Accounts, Settings }

    private const val ROOT = "gg.essential."
    private const val MOD_ID = "essential"
    private const val FRIENDS_TAB = 1
    private const val LOGO = "assets/essential/textures/menu/logo.png"
    private val logger: Logger = LogManager.getLogger("PolyPlus/LinkedModMenus")
    /**
     * Flipped by compareAndSet, so the startup notices are attempted at most once per process,
     * even with concurrent callers.
     */
    private val noticesShown = AtomicBoolean(false)

    /**
     * Built on first access. Any exception during resolution is logged and leaves an empty map, so
     * every entry then reads as unavailable.
     */
    private val actions: Map<Entry, () -> Unit> by lazy {
        runCatching { resolve() }
            .onFailure { logger.warn("Couldn't read the linked mod's menus", it) }
            .getOrDefault(emptyMap())
    }

    // The entries the linked mod offers, in declaration order.
    val entries: List<Entry>
        get() = Entry.entries.filter { it in actions }

    // The linked mod's display name, or null when it isn't loaded.
    val displayName: String? by lazy {
        // An absent mod gives an empty Optional and so null, and any loader error is swallowed to
        // null as well.
        runCatching { FabricLoader.getInstance().getModContainer(MOD_ID).map { it.metadata.name }.orElse(null) }.getOrNull()
    }

    // The logo bytes, read from the mod's own files or,
    // failing that, from the classloader.
    val logo: ByteArray? by lazy {
        runCatching {
            FabricLoader.getInstance().getModContainer(MOD_ID)
                .flatMap { it.findPath(LOGO) }.orElse(null)
                ?.let { Files.readAllBytes(it) }
                ?: LinkedModMenus::class.java.classLoader.getResourceAsStream(LOGO)?.use { it.readBytes() }
        }.onFailure { logger.warn("Couldn't read the linked mod's logo", it) }.getOrNull()
    }

    /**
     * Null when GuiUtil can't be found or Reflect.method yields nothing for openScreen(Class,
     * Function0). Every screen opener then returns null.
     */
    private val openScreen: Method? by lazy {
        find("util.GuiUtil")?.let {
            Reflect.method(it, "openScreen", Class::class.java, Function0::class.java)
        }
    }

    fun has(entry: Entry): Boolean = entry in actions
    fun open(entry: Entry) {
        val action = actions[entry] ?: return
        // Errors thrown inside the linked mod are logged rather than rethrown, so a broken menu
        // doesn't propagate to the caller.
        runCatching { action() }.onFailure { logger.warn("Couldn't open the linked mod's {} menu", entry, it) }
    }

    fun showStartupNotices(screen: Screen) {
        // Skipped when no menus resolved. The flag is set before the attempt, so a failed attempt
        // is never retried.
        if (actions.isEmpty() || !noticesShown.compareAndSet(false, true)) return
        runCatching {
            // Because runCatching is inline, this return leaves showStartupNotices itself when the
            // display class is missing.
            val display = find("handlers.PauseMenuDisplay") ?: return
            val show = display.getDeclaredMethod("initModals", Screen::class.java).apply { isAccessible = true }
            show.invoke(display.getConstructor().newInstance(), screen)
        }.onFailure { logger.warn("Couldn't show the linked mod's startup notices", it) }
    }

    private fun resolve(): Map<Entry, () -> Unit> {
        // The mod's main class serves as a presence check, and without it no other lookup is
        // tried.
        if (find("Essential") == null) return emptyMap()
        val out = LinkedHashMap<Entry, () -> Unit>()
        fun put(entry: Entry, action: (() -> Unit)?) {
            if (action != null) out[entry] = action
        }
        put(Entry.Friends, screenOf("gui.friends.SocialMenu"))
        put(Entry.Wardrobe, screenOf("gui.wardrobe.Wardrobe"))
        put(Entry.Screenshots, screenOf("gui.screenshot.components.ScreenshotBrowser"))
        put(Entry.Host, staticCall("gui.sps.InviteOrHostModalFlowKt", "launchInviteOrHostModalFlow"))
        put(Entry.FriendsWorlds, serverList())
        put(Entry.Accounts, accounts())
        put(Entry.Settings, settings())
        return out
    }

    private fun find(name: String): Class<*>? = Reflect.find(ROOT + name)

    // Reads the INSTANCE field of a Kotlin object; opener wraps a screen
    // factory in a call to the linked mod's GuiUtil.openScreen.
    private fun instance(owner: Class<*>): Any? = runCatching { owner.getField("INSTANCE").get(null) }.getOrNull()

    private fun opener(screen: Class<*>, factory: () -> Any): (() -> Unit)? {
        val open = openScreen ?: return null
        // The Kotlin lambda implements Function0, as the openScreen signature expects. The call
        // receives a null receiver, and its result is discarded.
        return { open.invoke(null, screen, factory); Unit }
    }

    private fun screenOf(name: String): (() -> Unit)? {
        val screen = find(name) ?: return null
        // Only screens with a public no-argument constructor qualify. A new instance is built each
        // time the menu opens.
        val constructor = screen.runCatching { getConstructor() }.getOrNull() ?: return null
        return opener(screen) { constructor.newInstance() }
    }

    private fun staticCall(owner: String, name: String): (() -> Unit)? {
        val call = find(owner)?.let { Reflect.method(it, name) } ?: return null
        // The method is invoked with a null receiver, so it must be static, as top-level functions
        // compiled into a Kt class are.
        return { call.invoke(null); Unit }
    }

    private fun settings(): (() -> Unit)? {
        val config = find("config.McEssentialConfig") ?: return null
        val holder = instance(config) ?: return null
        val gui = Reflect.method(config, "gui") ?: return null
        // The declared return type of gui() is passed to openScreen as the screen class. gui()
        // itself runs only when the factory is called.
        val screen = gui.returnType
        return opener(screen) { gui.invoke(holder) }
    }

    private fun accounts(): (() -> Unit)? {
        val util = find("util.GuiUtil") ?: return null
        val holder = instance(util) ?: return null
        val push = Reflect.method(util, "pushModal", Function1::class.java) ?: return null
        val manager = find("gui.menu.AccountManager") ?: return null
        val create = manager.runCatching { getConstructor() }.getOrNull() ?: return null
        val all = Reflect.method(manager, "getAllAccounts") ?: return null
        // Picks the first public constructor with three parameters and doesn't check the argument
        // types.
        val modal = find("gui.menu.AccountManagerModal")
            ?.constructors?.firstOrNull { it.parameterCount == 3 } ?: return null
        // Each open builds a fresh AccountManager. The modal receives the value pushModal hands to
        // the callback, that manager, and the manager's account list.
        return {
            val entry = create.newInstance()
            @Suppress("SpellCheckingInspection") val createModal: (Any?) -> Any =
                { modals -> modal.newInstance(modals, entry, all.invoke(entry)) }
            push.invoke(holder, createModal)
            Unit
        }
    }

    private fun serverList(): (() -> Unit)? {
        if (find("gui.multiplayer.EssentialMultiplayerGui") == null) return null
        val config = find("config.EssentialConfig")
        val holder = config?.let(::instance)
        val tab = config?.let { Reflect.method(it, "setCurrentMultiplayerTab", Int::class.java) }
        return {
            // Does nothing when no screen is open, because the multiplayer screen needs a parent
            // to return to.
            ClientPlatform.currentScreen()?.let { parent ->
                if (holder != null && tab != null) runCatching { tab.invoke(holder, FRIENDS_TAB) }
                ClientPlatform.setScreen(object : JoinMultiplayerScreen(parent) {})
            }
        }
    }
}
