/*
 * Adapts a class_420 screen, through its accessor, to the DirectJoinDraft contract. It reads the
 * last address from the options held by the class_310 instance and checks addresses with
 * class_639.method_36224. It reports the outcome through the screen's callback: true when joining
 * and false when cancelled.
 */
package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.class_310
import net.minecraft.class_420
import net.minecraft.class_639
import org.melmevik.polyplus.mixin.client.access.WorldDirectJoinAccessor

class DirectJoinDraft26(screen: class_420) : DirectJoinDraft {
    private val mc = class_310.method_1551()
    private val access = screen as WorldDirectJoinAccessor

    override val lastAddress: String get() =
        mc.field_1690.field_1864

    override fun isValid(address: String): Boolean =
        class_639.method_36224(address)

    override fun join(address: String) {
        // The address goes to both the server data and the stored options, and method_1640 runs,
        // before the callback receives true.
        access.polyplusServerData().field_3761 = address
        mc.field_1690.field_1864 = address
        mc.field_1690.method_1640()
        access.polyplusCallback().accept(true)
    }

    override fun cancel() {
        access.polyplusCallback().accept(false)
    }
}
