/*
 * Finds what fraction of the main display's height the top safe-area inset covers, on
 * Apple-silicon Macs in fullscreen, by calling the Objective-C runtime through JNA. query()
 * fetches NSScreen's mainScreen, checks that it answers safeAreaInsets, then divides the inset's
 * top by the frame height. topShare() wraps it, and any thrown error sets failed so later calls
 * just return 0.
 */
package org.melmevik.polyplus.client.utils

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import net.minecraft.client.Minecraft

object MacSafeArea {
    private val supported = run {
        val os = System.getProperty("os.name").orEmpty()
        os.startsWith("Mac") && System.getProperty("os.arch") == "aarch64"
    }

    @Structure.FieldOrder("x", "y", "width", "height")
    class Rect : Structure(), Structure.ByValue {
        @JvmField var x = 0.0
        @JvmField var y = 0.0
        @JvmField var width = 0.0
        @JvmField var height = 0.0
    }

    @Structure.FieldOrder("top", "left", "bottom", "right")
    class Insets : Structure(), Structure.ByValue {
        @JvmField var top = 0.0
        @JvmField var left = 0.0
        @JvmField var bottom = 0.0
        @JvmField var right = 0.0
    }

    private var failed = false

    fun fullscreen(): Boolean =
        Minecraft.getInstance().options.fullscreen().get()

    fun topShare(): Float {
        // A result of 0 means no inset: not Apple silicon, an earlier failure, or windowed.
        if (!supported || failed || !fullscreen()) return 0f
        return try {
            query()
        } catch (_: Throwable) {
            failed = true
            0f
        }
    }

    private fun query(): Float {
        val objc = NativeLibrary.getInstance("objc")
        val send = objc.getFunction("objc_msgSend")
        val select = objc.getFunction("sel_registerName")

        val nsScreen = objc.getFunction("objc_getClass").invoke(Pointer::class.java, arrayOf("NSScreen")) as Pointer?
            ?: return 0f
        val screen = send.invoke(Pointer::class.java, arrayOf(nsScreen, querySel(select, "mainScreen"))) as Pointer?
            ?: return 0f

        // Guards the next call: if the screen does not respond to safeAreaInsets, the BOOL reply
        // is 0 and no inset is used.
        val responds = send.invoke(Byte::class.javaPrimitiveType!!, arrayOf(screen, querySel(select, "respondsToSelector:"), querySel(select, "safeAreaInsets"))) as Byte
        if (responds.toInt() == 0) return 0f

        val insets = send.invoke(Insets::class.java, arrayOf(screen, querySel(select, "safeAreaInsets"))) as Insets
        val frame = send.invoke(Rect::class.java, arrayOf(screen, querySel(select, "frame"))) as Rect
        if (frame.height <= 0 || insets.top <= 0) return 0f

        // Example: a 32-point top inset on a 1117-point frame gives about 0.029, and results are
        // clamped to at most 0.2.
        return (insets.top / frame.height).toFloat().coerceIn(0f, 0.2f)
    }

    private fun querySel(select: Function, name: String): Pointer =
        select.invoke(Pointer::class.java, arrayOf(name)) as Pointer
}
