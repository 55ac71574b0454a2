/*
 * Helpers that adapt vanilla world and popup screens for the PolyPlus shells. They turn registry
 * keys into id strings or translated names, bind a screen to the running client and its font, and
 * open paths in the system file manager. confirmSpec and alertSpec read a popup's title, message,
 * labels and callback through accessor mixins. They pack these into a DialogSpec whose onResult
 * forwards to the popup's own callback.
 */
package org.melmevik.polyplus.client.gui.screens.world

import java.nio.file.Path

import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_403
import net.minecraft.class_410
import net.minecraft.class_437
import net.minecraft.class_5321

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.client.access.ScreenBindAccessor
import org.melmevik.polyplus.mixin.client.access.WorldAlertAccessor
import org.melmevik.polyplus.mixin.client.access.WorldConfirmAccessor

/** Logger shared by the world drafts. */
internal val LOGGER = LogManager.getLogger("PolyPlus/WorldDraft")

private const val VANILLA_PACK = "vanilla"

/** Full id string of a registry key. */
internal fun <T : Any> keyId(key: class_5321<T>): String = key.method_29177().toString()

/** Translated display name of a registry key under [prefix]. */
internal fun <T : Any> keyName(key: class_5321<T>, prefix: String): String =
    class_2561.method_43471(key.method_29177().method_42093(prefix)).string

/** Binds a vanilla screen to the live client and font. */
fun bindVanilla(screen: class_437) {
    val mc = class_310.method_1551()
    (screen as ScreenBindAccessor).polyplusSetMinecraft(mc)
    // The cast on the line above smart-casts screen to ScreenBindAccessor, so the font setter
    // needs no second cast, and both setters take their values from the same client instance.
    screen.polyplusSetFont(mc.field_1772)
}

/** Opens a file in the OS file manager. */
internal fun openPath(path: Path) = class_156.method_668().method_60932(path)

/** Translation keys of confirmation titles that are shown as dangerous. */
private val DANGER_TITLES = setOf("selectWorld.deleteQuestion", "selectServer.deleteQuestion")

/** Builds the dialog spec from a boolean-sink vanilla confirmation popup. */
fun confirmSpec(screen: class_410): DialogSpec {
    val access = screen as WorldConfirmAccessor
    val title = screen.method_25440()
    // Only a class_2588 title yields a key, and any other title gives null, which is never in
    // DANGER_TITLES, so danger stays false; a title keyed selectWorld.deleteQuestion gives danger
    // = true.
    val key = (title.method_10851() as? class_2588)?.method_11022()
    val callback = access.polyplusCallback()
    return DialogSpec(
        title = screen.method_25440().string,
        message = access.polyplusMessage().string,
        confirmLabel = access.polyplusYes().string,
        cancelLabel = access.polyplusNo().string,
        danger = key in DANGER_TITLES,
        onResult = { value -> callback.accept(value) },
    )
}

/** Builds the dialog spec from a notice popup (any result acknowledges). */
fun alertSpec(screen: class_403): DialogSpec {
    val access = screen as WorldAlertAccessor
    // cancelLabel is null below and onResult ignores its argument, so a true or a false result
    // each runs this callback.
    val callback = access.polyplusCallback()
    return DialogSpec(
        title = screen.method_25440().string,
        message = access.polyplusMessage().string,
        confirmLabel = access.polyplusOk().string,
        cancelLabel = null,
        danger = false,
        onResult = { _ -> callback.run() },
    )
}
