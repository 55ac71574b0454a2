// Stand-in for Minecraft's client (host program, not rebuilt): the current screen, tasks queued
// for the client thread and the client tick. The launcher (KnotClient) creates it and runs it.
package net.minecraft.client

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen

class Minecraft : Executor {
    var screen: Screen? = null
        private set
    var ticks = 0L
        private set
    val window = Window(854, 480)
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    init {
        instance = this
    }

    /** Opens [screen]; with no screen and no world, the title screen opens, as in the game. */
    fun setScreen(screen: Screen?) {
        this.screen?.removed()
        val next = screen ?: TitleScreen()
        this.screen = next
        next.init(this, window.guiScaledWidth, window.guiScaledHeight)
    }

    override fun execute(task: Runnable) {
        tasks.add(task)
    }

    /** One client tick: queued tasks first, then the screen. */
    fun tick() {
        while (true) tasks.poll()?.run() ?: break
        screen?.tick()
        ticks++
    }

    class Window(val guiScaledWidth: Int, val guiScaledHeight: Int)

    companion object {
        private lateinit var instance: Minecraft

        @JvmStatic
        fun getInstance(): Minecraft = instance
    }
}
