package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_84978437
import net.minecraft.unmapped.C_85740840
import org.apache.logging.log4j.LogManager
import org.lwjgl.input.Keyboard
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.pausescreen.PauseModSource
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ScreenAccessor
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Reads the other mods' buttons off the vanilla server list.
 *
 * The buttons are read from a hidden [C_84978437] that is closed right after reading. Pressing one
 * of them opens the real vanilla server list and clicks the matching button there, see [pressInVanilla].
 */
object ServerListModButtons {

    private val logger = LogManager.getLogger("PolyPlus/ServerListModButtons")

    private const val UNNAMED = "Mod button"
    private const val OWN_PREFIX = "polyplus$"

    /**
     * Mod source of this class, used to skip buttons that belong to this mod.
     */
    private val self by lazy { PauseModSource.of(ServerListModButtons::class.java, null) }

    /**
     * Ids of vanilla's own server-list buttons, skipped when reading.
     */
    private val VANILLA_IDS = setOf(0, 1, 2, 3, 4, 7, 8)

    /**
     * Builds a hidden server list on [parent] and returns the other mods' buttons found on it.
     */
    fun capture(parent: C_85740840): List<ServerListModButton> = keepingInputState {
        val hidden = C_84978437(parent)
        try {
            // Reading happens only after this call on the hidden screen, using the parent's
            // f_05230747 and f_07021018.
            hidden.m_55923303(Minecraft.m_20213497(), parent.f_05230747, parent.f_07021018)
            read(hidden).mapIndexed { index, found ->
            ServerListModButton(label = found.label, sublabel = found.mod?.takeIf { it != found.label }, enabled = found.enabled) {
                    // The index is fixed at capture time and is only a fallback position when the
                    // key no longer matches.
                    pressInVanilla(parent, found.type, found.key, found.label, index)
                }
            }
           } catch (t: Throwable) {
              // Any failure while reading yields no buttons instead of propagating to the caller.
              logger.warn("Couldn't read other mods' server list buttons", t)
              emptyList()
           } finally {
               // Always runs, even after a failure; a failure while closing is swallowed so it
               // can't replace the result.
               runCatching { hidden.m_47002234() }
           }
        }
    /**
     * Opens the vanilla server list and presses the matching button on it.
     */
    private fun pressInVanilla(parent: C_85740840, type: Class<*>, key: String, label: String, index: Int) {
        ClientPlatform.runOnMain {
            // A new screen is built because the hidden one was closed after capture.
            MainMenuReplacement.openVanillaServerList(C_84978437(parent))
            // If the current screen isn't a server list after opening, nothing is pressed.
            val alreadyOpen = (ClientPlatform.currentScreen() as? C_84978437)
                ?: run {
                    logger.warn("Couldn't open the vanilla server list for {}", label)
                    return@runOnMain
                }
            read(alreadyOpen).let { current ->
                // match by key first, else the same position if the type still matches
                val match = current.firstOrNull { it.type == type && it.key == key }
                    ?: current.getOrNull(index)?.takeIf { it.type == type }
                // Nothing is pressed when neither the key nor the position matches.
                if (match == null) {
                    logger.warn("Couldn't find {} on the vanilla server list", label)
                    return@runOnMain
                }
                match.press()
            }
        }
    }
    /**
     * Button title without a trailing ellipsis, falling back to the mod name and then a generic label.
     */
    private fun named(rawTitle: String, mod: String?): String {
        // For example "Servers..." or "Servers…" becomes "Servers"; a title that is only an
        // ellipsis falls back.
        val title = rawTitle.removeSuffix("...").removeSuffix("…").trim()
        return title.ifBlank { mod ?: UNNAMED }
    }
    /**
     * Widgets this mod keeps on [screen] in its own prefixed fields, see [isOwn].
     */
    private fun ownWidgets(screen: Any): Set<Any> {
        // Identity-based, so distinct widgets that compare equal are kept apart.
        val ours = Collections.newSetFromMap<Any>(IdentityHashMap())
        var c: Class<*>? = screen.javaClass
        // Walks superclasses so prefixed fields declared in parent classes count too.
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                // Only instance fields of a reference type can hold a widget.
                if (!field.name.startsWith(OWN_PREFIX) || Modifier.isStatic(field.modifiers) || field.type.isPrimitive) continue
                // Fields that can't be made accessible or read are skipped.
                runCatching {
                    field.isAccessible = true
                    field.get(screen)?.let(ours::add)
                }
            }
            c = c.superclass
        }
        return ours
    }
    /**
     * A null mod never matches this mod's source, so only the field check applies then.
     */
    private fun isOwn(widget: Any, own: Set<*>, mod: String?): Boolean =  widget in own || (mod != null && mod == self)

    /**
     * Runs [block] and restores the keyboard repeat mode it may have changed.
     */
    private fun <T> keepingInputState(block: () -> T): T {
        // The screen may change the repeat mode; it is restored even if the block throws.
        val repeat = Keyboard.areRepeatEventsEnabled()
        return try {
            block()
        } finally {
            Keyboard.enableRepeatEvents(repeat)
        }
    }

    private fun read(screen: C_84978437): List<Found> {
        val access = screen as ScreenAccessor
        // visible, non-vanilla buttons that aren't this mod's own
        val own = ownWidgets(screen)
        return access.`polyplus$buttons`()
            .filter { it.f_59331544 && it.f_92999450 !in VANILLA_IDS }
            .mapNotNull { button ->
                val mod = PauseModSource.of(button.javaClass, null)
                if (isOwn(button, own, mod)) {
                    null
                } else Found(
                    type = button.javaClass,
                    key = "${button.f_92999450}:${button.f_35112386}",
                    label = named(button.f_35112386, mod),
                    mod = mod,
                    enabled = button.f_89460239,
                    press = {
                        if (button.f_89460239) access.`polyplus$buttonClicked`(button)
                    },
                )
            }
    }

    private class Found(
        val type: Class<*>,
        val key: String,
        val label: String,
        val mod: String?,
        val enabled: Boolean,
        val press: () -> Unit,
    )
}
