/*
 * Builds a hidden multiplayer server list over a parent screen, initialises it, and collects the
 * visible pressable widgets whose translation key is not one of vanilla's, turning each into a
 * ServerListModButton. Each entry keeps the widget's class, key and list position, not the widget
 * itself. Pressing an entry reopens the real vanilla list on the main thread, reads it again the
 * same way, and presses the matching widget there. Any failure during capture is logged and gives
 * an empty list.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_2588
import net.minecraft.class_339
import net.minecraft.class_4185
import net.minecraft.class_4264
import net.minecraft.class_437
import net.minecraft.class_500
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.WidgetPress
import org.melmevik.polyplus.client.gui.pausescreen.PauseModSource
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ButtonAccessor

/**
 * Reads the buttons other mods add to the vanilla multiplayer screen, so
 * they can be shown on our own screen.
 */
object ServerListModButtons {

    private val logger = LogManager.getLogger("PolyPlus/ServerListModButtons")

    private const val UNNAMED = "Mod button"

    // Translation keys of the buttons vanilla puts on the server list.
    private val VANILLA_KEYS = setOf(
        "selectServer.select", "selectServer.join", "selectServer.direct",
        "selectServer.add", "selectServer.edit", "selectServer.delete",
        "selectServer.refresh", "gui.back", "gui.done", "gui.cancel"
    )

    /**
     * Every visible button on a hidden vanilla server list built over
     * [parent] that vanilla itself did not put there.
     */
    fun capture(parent: class_437): List<ServerListModButton> =
        keepingInputState {
            val hidden = class_500(parent)
            try {
                hidden.method_25423(parent.field_22789, parent.field_22790)

                // The index is the position in the filtered list from read, so it is only useful
                // as a fallback if both screens produce their widgets in the same order.
                read(hidden).mapIndexed { index, found ->
                    val modLabel = found.mod?.takeIf { it != found.label }
                    // modLabel is null when it would repeat the label; for example, a blank-text
                    // button from mod "X" is labelled "X", so no separate mod label is shown.
                    ServerListModButton(found.label, modLabel, found.enabled) {
                        pressInVanilla(parent, found.type, found.key, found.label, index)
                    }
                }
            } catch (error: Throwable) {
                logger.warn("Couldn't read other mods' server list buttons", error)
                emptyList()
            } finally {
                // runCatching keeps a cleanup failure from replacing the returned list or the
                // error already being handled.
                runCatching { hidden.method_25432() }
            }
        }

    /**
     * Opens the real vanilla server list and presses the matching button on
     * it: first by type and key, then by type at the same position.
     */
    private fun pressInVanilla(
        parent: class_437,
        type: Class<*>,
        key: String,
        label: String,
        index: Int
    ) {
        ClientPlatform.runOnMain {
            MainMenuReplacement.openVanillaServerList(class_500(parent))

            // If opening did not leave a class_500 as the current screen, nothing is pressed.
            val screen = ClientPlatform.currentScreen() as? class_500 ?: run {
                logger.warn("Couldn't open the vanilla server list for {}", label)
                return@runOnMain
            }

            val candidates = read(screen)
            // Literal-text buttons use their text as the key, so two buttons can share a key;
            // firstOrNull then takes the earlier one.
            val match = candidates.firstOrNull { it.type == type && it.key == key }
                ?: candidates.getOrNull(index)?.takeIf { it.type == type }

            if (match == null) {
                logger.warn("Couldn't find {} on the vanilla server list", label)
                return@runOnMain
            }
            match.press()
        }
    }

    private class Found(
        val type: Class<*>,
        val key: String,
        val label: String,
        val mod: String?,
        val enabled: Boolean,
        val press: () -> Unit
    )

    private fun named(text: String, mod: String?): String {
        /**
         * "Join..." becomes "Join"; a blank result falls back to the mod name, then to UNNAMED.
         */
        val trimmed = text.removeSuffix("...").removeSuffix("\u2026").trim()
        return trimmed.ifBlank { mod ?: UNNAMED }
    }

    private fun <T> keepingInputState(block: () -> T): T {
        return block()
    }

    private fun read(screen: class_500): List<Found> {
        val list = screen.method_25396()

        // Visible pressable widgets whose label is not one of vanilla's keys.
        return list.filterIsInstance<class_4264>()
            .filter {
                // Buttons without translatable text produce a null key, which is never in
                // VANILLA_KEYS, so they are always kept if visible.
                it.field_22764 &&
                    (it.method_25369().method_10851() as? class_2588)?.method_11022() !in VANILLA_KEYS
            }
            .map { button ->
                val handler = (button as? class_4185)?.let {
                    (it as ButtonAccessor).`polyplus$onPress`()
                }
                // The handler is read only for class_4185 widgets through ButtonAccessor; for
                // other widgets null is passed.
                val mod = PauseModSource.of(button.javaClass, handler?.javaClass)
                // Blank text falls back to the tooltip, then to an empty string, which named then
                // replaces.
                val text = Platform.i18n().getUnformattedText(button.method_25369()).ifBlank {
                    (button as class_339).let(WidgetPress::tooltip).orEmpty()
                }
                val key = (button.method_25369().method_10851() as? class_2588)?.method_11022()
                    ?: text
                // The press closure captures this exact widget, so it only works on the screen
                // that was just read.
                Found(
                    type = button.javaClass,
                    key = key,
                    label = named(text, mod),
                    mod = mod,
                    enabled = button.method_37303(),
                    press = { (button as class_339).let(WidgetPress::press) }
                )
            }
    }
}
