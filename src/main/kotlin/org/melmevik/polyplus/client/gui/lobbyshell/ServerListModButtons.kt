package org.melmevik.polyplus.client.gui.lobbyshell

import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import net.minecraft.client.gui.components.AbstractButton
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.network.chat.contents.TranslatableContents
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.WidgetPress
import org.melmevik.polyplus.client.gui.pausescreen.PauseModSource
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ButtonAccessor

/**
 * The buttons other mods add to the vanilla server list, read so the lobby browser can offer them.
 */
object ServerListModButtons {
    private val logger = LogManager.getLogger("PolyPlus/ServerListModButtons")

    /** Fallback label when a button has neither text nor a known mod. */
    private const val UNNAMED = "Mod button"

    /** Name prefix of the fields holding our own widgets on a screen. */
    private const val OWN_PREFIX = "polyplus\$"

    private val self by lazy { PauseModSource.of(ServerListModButtons::class.java, null) }

    /** What the server list draws for itself, told apart by its translatable key rather than its words. */
    private val VANILLA_KEYS = setOf(
        "selectServer.select",
        "selectServer.join",
        "selectServer.direct",
        "selectServer.add",
        "selectServer.edit",
        "selectServer.delete",
        "selectServer.refresh",
        "gui.back",
        "gui.done",
        "gui.cancel",
    )

    /**
     * Reads the other mods' buttons off a throwaway copy of [parent]'s server list.
     *
     * Pressing one opens vanilla's own server list and presses the matching button there.
     */
    internal fun capture(parent: Screen): List<ServerListModButton> = keepingInputState {
        // Built only to be read and never shown; sizing it like the parent keeps the positions of
        // the buttons, and so their order, close to what the player would see.
        val hidden = JoinMultiplayerScreen(parent)
        try {
            // Vanilla creates its buttons during init, so nothing can be read before it runs.
            hidden.init(parent.width, parent.height)
            // The index counts only the buttons that survive read's filters, and is kept as a
            // fallback for finding the button again.
            read(hidden).mapIndexed { index, found ->
                ServerListModButton(
                    label = found.label,
                    mod = found.mod?.takeIf { it != found.label },
                    enabled = found.enabled,
                ) { pressInVanilla(parent, found.type, found.key, found.label, index) }
            }
        } catch (error: Throwable) {
            // Other mods' init code runs here too, so any throwable leads to an empty list rather
            // than a broken lobby browser.
            logger.warn("Couldn't read other mods' server list buttons", error)
            emptyList()
        } finally {
            // Let the throwaway screen clean up; a failure here is ignored.
            runCatching { hidden.removed() }
        }
    }

    /**
     * Opens vanilla's server list, finds the chosen button among what it drew and presses it.
     *
     * Matched by type and key first, then by position if the type there still agrees.
     */
    private fun pressInVanilla(
        parent: Screen,
        type: Class<*>,
        key: String,
        label: String,
        index: Int,
    ) {
        ClientPlatform.runOnMain {
            MainMenuReplacement.openVanillaServerList(JoinMultiplayerScreen(parent))
            // Opening may not leave the server list as the current screen, so this is checked
            // before reading.
            val real = ClientPlatform.currentScreen() as? JoinMultiplayerScreen
            if (real == null) {
                logger.warn("Couldn't open the vanilla server list for {}", label)
                return@runOnMain
            }
            // The captured buttons belong to the discarded copy, so the real screen is read again
            // and its own instance is pressed.
            val candidates = read(real)
            // Position alone is trusted only when the class agrees, so a shifted layout can't
            // press an unrelated button.
            val match = candidates.firstOrNull { it.type == type && it.key == key }
                ?: candidates.getOrNull(index)?.takeIf { it.type == type }
            if (match == null) {
                logger.warn("Couldn't find {} on the vanilla server list", label)
                return@runOnMain
            }
            match.press()
        }
    }

    /** The button's text without trailing ellipses, or the mod's name or [UNNAMED] if that leaves nothing. */
    private fun named(text: String, mod: String?): String {
        // For example, "Join..." and "Join…" both become "Join".
        val trimmed = text.removeSuffix("...").removeSuffix("…").trim()
        return trimmed.ifBlank { mod ?: UNNAMED }
    }

    /** The widgets held in [screen]'s non-static fields whose names start with [OWN_PREFIX]. */
    private fun ownWidgets(screen: Any): Set<Any> {
        // Compared by identity, so widgets that override equals stay distinct, and one held in two
        // fields counts once.
        val found = Collections.newSetFromMap<Any>(IdentityHashMap())
        var type: Class<*>? = screen.javaClass
        // declaredFields lists only one class's own fields, so each superclass is visited in turn.
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (!field.name.startsWith(OWN_PREFIX)) continue
                if (Modifier.isStatic(field.modifiers) || field.type.isPrimitive) continue
                // Unreadable or null fields are skipped rather than failing the read.
                val value = runCatching { field.isAccessible = true; field.get(screen) }.getOrNull() ?: continue
                found += value
            }
            type = type.superclass
        }
        return found
    }

    /** Whether [widget] is one of ours, either held in our own fields or built by this mod. */
    private fun isOwn(widget: Any, own: Set<Any>, mod: String?): Boolean =
        widget in own || (mod != null && mod == self)

    /** Runs [block] and returns its result. */
    private fun <T> keepingInputState(block: () -> T): T = block()

    /** One button the screen draws, with [press] pressing it on that same screen. */
    private class Found(
        val type: Class<*>,
        val key: String,
        val label: String,
        val mod: String?,
        val enabled: Boolean,
        val press: () -> Unit,
    )

    private fun read(screen: JoinMultiplayerScreen): List<Found> {
        val own = ownWidgets(screen)
        return screen.children()
            .filterIsInstance<AbstractButton>()
            .filter { it.visible }
            .filterNot { ((it.message.contents as? TranslatableContents)?.key ?: return@filterNot false) in VANILLA_KEYS }
            .mapNotNull { button ->
                val handler = (button as? Button)?.let { (it as ButtonAccessor).`polyplus$onPress`() }
                val mod = PauseModSource.of(button.javaClass, handler?.javaClass)
                // Drops the buttons this mod adds, so the browser never offers its own controls
                // back.
                if (isOwn(button, own, mod)) return@mapNotNull null
                // Icon-only buttons have a blank message, so their tooltip stands in as text.
                val text = Platform.i18n().getUnformattedText(button.message).ifBlank { WidgetPress.tooltip(button).orEmpty() }
                // Going by the key rather than the words, so that a button still matches once
                // its text has been translated.
                val key = (button.message.contents as? TranslatableContents)?.key ?: text
                Found(button.javaClass, key, named(text, mod), mod, button.isActive) { WidgetPress.press(button) }
            }
    }
}
