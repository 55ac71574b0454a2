package org.melmevik.polyplus.client.ping

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_14999373
import net.minecraft.unmapped.C_29058632
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_88708284
import org.melmevik.polyplus.mixin.client.access.GuiElementInvoker

/**
 * Draws ping overlays through the legacy GUI pipeline: solid and gradient
 * fills, text, items, and a matrix stack for [push] and [pop].
 */
class PingCanvas(private val graphics: Any?) {
    val lineHeight = 9

    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        C_29058632.m_57734177(x0, y0, x1, y1, color)
    }

    fun gradient(x0: Int, y0: Int, x1: Int, y1: Int, top: Int, bottom: Int) {
        (gradientHost as GuiElementInvoker).`polyplus$fillGradient`(x0, y0, x1, y1, top, bottom)
    }

    fun text(value: String, x: Int, y: Int, color: Int) {
        C_37925375.m_94088189()
        Minecraft.m_20213497().f_21497584.m_27673420(value, x, y, color)
    }

    fun width(value: String): Int = Minecraft.m_20213497().f_21497584.m_09235706(value)

    fun item(stack: C_88708284, x: Int, y: Int) {
        C_14999373.m_28358909()
        Minecraft.m_20213497().m_84598725().m_28591838(stack, x, y)
        C_14999373.m_94129982()
        C_37925375.m_94088189()
    }

    /**
     * Every push needs a matching pop, or later drawing stays shifted and scaled.
     */
    fun push(x: Float, y: Float, scale: Float) {
        C_37925375.m_55305366()
        // Translation comes before scaling, so x and y are in outer units and only what is drawn
        // afterwards is scaled; z stays unscaled.
        C_37925375.m_36201038(x, y, 0.0f)
        C_37925375.m_77345436(scale, scale, 1.0f)
    }

    /**
     * Nothing to do on this canvas; it returns Unit.
     */
    fun raise() = Unit

    fun pop() {
        C_37925375.m_23590488()
    }
}

// A bare vanilla GUI element whose gradient fill is reached through the invoker.
private val gradientHost = C_29058632()
