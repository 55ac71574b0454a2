/*
 * Wraps a nullable graphics object so that ping drawing code can fill, write text, draw items and
 * transform without null checks. When the graphics object is null, every drawing and transform
 * call does nothing. Text width is still measured through the client font.
 */
package org.melmevik.polyplus.client.ping

import net.minecraft.class_1799
import net.minecraft.class_310
import net.minecraft.class_332

class PingCanvas(private val graphics: class_332?) {
    val lineHeight: Int = 9

    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        graphics?.method_25294(x0, y0, x1, y1, color)
    }

    fun text(value: String, x: Int, y: Int, color: Int) {
        graphics?.method_25303(class_310.method_1551().field_1772, value, x, y, color)
    }

    fun width(value: String): Int = class_310.method_1551().field_1772.method_1727(value)

    fun item(stack: class_1799, x: Int, y: Int) {
        graphics?.method_51427(stack, x, y)
    }

    /**
     * Translates before scaling, so the scale applies around the new origin. Each push must be
     * matched by a pop. With null graphics both calls do nothing, so they stay balanced.
     */
    fun push(x: Float, y: Float, scale: Float) {
        val pose = graphics?.method_51448() ?: return
        pose.pushMatrix()
        pose.translate(x, y)
        pose.scale(scale, scale)
    }

    fun raise() {
        graphics?.method_71048()
    }

    fun pop() {
        graphics?.method_51448()?.popMatrix()
    }
}
