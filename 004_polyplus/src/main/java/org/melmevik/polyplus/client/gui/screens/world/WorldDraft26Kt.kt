@file:JvmName("WorldDraft26Kt")

package org.melmevik.polyplus.client.gui.screens.world

import it.unimi.dsi.fastutil.booleans.BooleanConsumer

import java.nio.file.Path

import net.minecraft.class_156
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_403
import net.minecraft.class_410
import net.minecraft.class_437

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.mixin.client.access.ScreenBindAccessor
import org.melmevik.polyplus.mixin.client.access.WorldAlertAccessor
import org.melmevik.polyplus.mixin.client.access.WorldConfirmAccessor

private val LOGGER: Logger = LogManager.getLogger("PolyPlus/WorldDraft")

/**
 * Excluded from dataPackCount in WorldDraft26.
 */
internal const val VANILLA_PACK = "vanilla"

/** Title keys of confirm dialogs that delete a world or a server entry. */
private val DANGER_TITLES = setOf("selectWorld.deleteQuestion", "selectServer.deleteQuestion")

/** Sets the client and its font on the screen without the screen being opened. */
fun bindVanilla(screen: class_437) {
    val mc = class_310.method_1551()
    val access = screen as ScreenBindAccessor
    access.polyplusSetMinecraft(mc)
    access.polyplusSetFont(mc.field_1772)
}

/** Hands the path to the operating system to open. */
internal fun openPath(path: Path) = class_156.method_668().method_60932(path)

/** Dialog for a vanilla confirm screen; dangerous only for world or server deletion. */
fun confirmSpec(screen: class_410): DialogSpec {
    val access = screen as WorldConfirmAccessor
    // This is null when the title content is not a class_2588. A null key is not in DANGER_TITLES,
    // so such dialogs are never dangerous.
    val title = screen.method_25440().method_10851() as? class_2588
    val callback: BooleanConsumer = access.polyplusCallback()
    return DialogSpec(
        title = screen.method_25440().string,
        message = access.polyplusMessage().string,
        confirmLabel = access.polyplusYes().string,
        cancelLabel = access.polyplusNo().string,
        danger = title?.method_11022() in DANGER_TITLES,
        onResult = { callback.accept(it) },
    )
}

/** Dialog for a vanilla alert screen; its callback runs whatever the result. */
fun alertSpec(screen: class_403): DialogSpec {
    val access = screen as WorldAlertAccessor
    val callback = access.polyplusCallback()
    return DialogSpec(
        title = screen.method_25440().string,
        message = access.polyplusMessage().string,
        confirmLabel = access.polyplusOk().string,
        cancelLabel = null,
        danger = false,
        onResult = { callback.run() },
    )
}
