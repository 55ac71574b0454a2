package org.melmevik.polyplus.client.gui

import net.minecraft.client.gui.screens.Screen

/**
 * One mod integration button: a catalog label + icon, an [isPresent] probe for the related mod, and
 * an [onClick] that opens that mod's own screen for the given parent screen.
 *
 * [logo] is lazy, so the mod's icon is only resolved the first time it is asked for.
 *
 * @param icon catalog icon path (e.g. `assets/polyplus/mainmenu/package-01.svg`).
 * @param tooltip what the button is labelled, e.g. `Fabric Mod Menu`.
 * @param isPresent probe for the integrated mod being loaded and usable.
 * @param onClick opens the mod's screen for the given parent screen.
 * @param logo the mod's own icon bytes; `null` when there is none.
 */
internal class ModIntegrationButton(
    val icon: String,
    val tooltip: String,
    val isPresent: () -> Boolean,
    val onClick: (Screen) -> Unit,
    logo: () -> ByteArray? = { null },
) {
    /** The integrated mod's icon, or `null` when there is none. */
    val logo: ByteArray? by lazy(logo)
}
