/*
 * Checks the view condition shared by the overlays, returning false when there is no player.
 */
package org.melmevik.polyplus.client.cosmetics.render

import kotlin.jvm.JvmStatic

import net.minecraft.class_310

/** Shared first-person camera condition for the hand and effect overlays. */
object FirstPersonView {
    /** Whether the camera is in first person and looks through the local player's own eyes. */
    @JvmStatic
    fun ownEyes(): Boolean {
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return false
        // === requires the very same instance, not merely an equal one.
        return mc.field_1690.method_31044().method_31034() &&
            mc.field_1719 === player
    }
}
