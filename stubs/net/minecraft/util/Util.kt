// Stand-in for Minecraft's utilities (host class, not rebuilt): clocks, the worker and IO thread
// pools, and the operating system the game runs on (a folder or link it can't open is logged, as the game does).
package net.minecraft.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object Util {
    enum class OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** Shows [path] in the desktop's file manager, where the machine has one; a failure is logged. */
        fun openPath(path: java.nio.file.Path) = open(path) { java.awt.Desktop.getDesktop().open(path.toFile()) }

        /** Intermediary name of [openPath]. */
        fun method_60932(path: java.nio.file.Path) = openPath(path)

        /** Opens [uri] in the desktop's browser, where the machine has one; a failure is logged. */
        fun openUri(uri: String) = open(uri) { java.awt.Desktop.getDesktop().browse(java.net.URI(uri)) }

        private fun open(location: Any, action: () -> Unit) {
            if (!java.awt.Desktop.isDesktopSupported()) return
            try {
                action()
            } catch (failure: java.io.IOException) {
                org.apache.logging.log4j.LogManager.getLogger("Util").error("Couldn't open location '{}'", location, failure)
            } catch (failure: IllegalArgumentException) {
                org.apache.logging.log4j.LogManager.getLogger("Util").error("Couldn't open location '{}'", location, failure)
            }
        }

        /** Intermediary name of [openUri]. */
        fun method_670(uri: String) = openUri(uri)
    }

    private val backgroundPool = pool("Worker-Main", Runtime.getRuntime().availableProcessors().coerceIn(1, 7))
    private val ioThreads = pool("IO-Worker", 0)
    private val nonCriticalIoThreads = pool("Download-Worker", 0)

    @JvmStatic
    fun getNanos(): Long = System.nanoTime()

    @JvmStatic
    fun getMillis(): Long = getNanos() / 1_000_000L

    @JvmStatic
    fun backgroundExecutor(): ExecutorService = backgroundPool

    @JvmStatic
    fun ioPool(): ExecutorService = ioThreads

    @JvmStatic
    fun nonCriticalIoPool(): ExecutorService = nonCriticalIoThreads

    @JvmStatic
    fun getPlatform(): OS {
        val name = System.getProperty("os.name").lowercase()
        return when {
            name.contains("win") -> OS.WINDOWS
            name.contains("mac") -> OS.OSX
            name.contains("solaris") || name.contains("sunos") -> OS.SOLARIS
            name.contains("linux") || name.contains("unix") -> OS.LINUX
            else -> OS.UNKNOWN
        }
    }

    /** Intermediary name of [getPlatform]. */
    @JvmStatic
    fun method_668(): OS = getPlatform()

    /** Intermediary name of [nonCriticalIoPool]. */
    fun method_55473(): ExecutorService = nonCriticalIoPool()

    /** Intermediary name of [getMillis]. */
    @JvmStatic
    fun method_658(): Long = getMillis()

    /** Daemon threads named after the pool; [size] 0 makes a pool that grows as tasks come. */
    private fun pool(name: String, size: Int): ExecutorService {
        val count = AtomicInteger()
        val factory = { task: Runnable ->
            Thread(task, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
        return if (size > 0) Executors.newFixedThreadPool(size, factory) else Executors.newCachedThreadPool(factory)
    }
}
