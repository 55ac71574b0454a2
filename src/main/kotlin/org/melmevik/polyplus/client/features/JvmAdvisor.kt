package org.melmevik.polyplus.client.features

import java.lang.management.ManagementFactory
import net.minecraft.client.gui.screens.TitleScreen
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.RamGuideScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Compares the memory the game's JVM may use with the machine's and, when the client would run
 * short and the machine has more to give, opens the RAM guide (how to raise the allocation) once
 * the first menu is up.
 */
object JvmAdvisor {
    /**
     * Less heap than this is too little: the launcher's usual 2 GB allocation (which the JVM
     * reports a little under 2048 MB) is enough.
     */
    private const val MIN_HEAP_MB = 1800L

    /** The allocation the guide recommends, where the machine has twice this or more. */
    private const val RECOMMENDED_MB = 4096L

    private const val MB = 1024L * 1024L

    /** The heap the JVM may use now ([allocatedMb], its -Xmx) and the allocation to raise it to. */
    data class Advice(val allocatedMb: Long, val recommendedMb: Long)

    /**
     * Advice for a heap of [heapMb] on a machine with [totalMb] of memory (null when unknown): none
     * when the heap is enough, or when half the machine's memory (in whole 512 MB steps) is no more
     * than the heap already has.
     */
    @JvmStatic
    fun advise(heapMb: Long, totalMb: Long?): Advice? {
        if (heapMb >= MIN_HEAP_MB || totalMb == null) return null
        val recommended = minOf(RECOMMENDED_MB, totalMb / 2 / 512 * 512)
        return if (recommended > heapMb) Advice(heapMb, recommended) else null
    }

    /** Checks this JVM once the first menu opens. */
    fun initialize() {
        eventHandler { _: TickEvent.End ->
            showWhenReady(Runtime.getRuntime().maxMemory() / MB, totalMemoryMb())
        }.register()
    }

    /** Opens the guide over the first menu (its OK goes back there) when [advise] gives advice; true once the check is made. */
    fun showWhenReady(heapMb: Long, totalMb: Long?): Boolean {
        val screen = ClientPlatform.currentScreen()
        if (screen !is TitleScreen && !MainMenuReplacement.isMenu(screen)) return false
        advise(heapMb, totalMb)?.let { ClientPlatform.setScreen(RamGuideScreen(it, screen)) }
        return true
    }

    private fun totalMemoryMb(): Long? = runCatching {
        (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize / MB
    }.getOrNull()
}
