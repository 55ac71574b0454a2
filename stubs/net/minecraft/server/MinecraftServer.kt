// Stand-in for Minecraft's server (host class, not rebuilt): its own thread, which ticks until
// the server is halted and then takes a moment to save and stop; it saves every autosave interval
// (the game's 6000 ticks, five minutes). The lobby's MixinMinecraftServer return hook runs at the
// end of each save, as Mixin merges it.
package net.minecraft.server

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraftServer
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

abstract class MinecraftServer(name: String) : java.util.concurrent.Executor, org.melmevik.polyplus.mixin.client.access.MinecraftServerAccessor {
    /** The game rules of the server's world. */
    val gameRules = net.minecraft.world.level.gamerules.GameRules(net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS)
    /** The players on the server, and its command dispatcher. */
    val playerList = net.minecraft.server.players.PlayerList()
    val commands = net.minecraft.commands.Commands()
    private val tasks = java.util.concurrent.LinkedBlockingQueue<Runnable>()

    /** Runs [task] on the server thread. */
    override fun execute(task: Runnable) {
        tasks += task
    }

    @Volatile
    private var running = true
    private var ticksUntilAutosave = AUTOSAVE_TICKS

    private val serverThread: Thread = Thread({
        while (running) {
            Thread.sleep(TICK_MILLIS)
            while (true) (tasks.poll() ?: break).run()
            tickServer()
        }
        Thread.sleep(SAVE_MILLIS)
        saveEverything(false, true, true)
    }, name)

    /** Legacy (hashed) name of [getRunningThread]. */
    val f_75639666: Thread get() = serverThread

    /** MinecraftServerAccessor's field, as Mixin merges it into the game's class. */
    override fun `polyplus$getThread`(): Thread = f_75639666

    init {
        serverThread.isDaemon = true
        serverThread.start()
    }

    fun getRunningThread(): Thread = serverThread

    /** One tick of the server's worlds: each autosave interval, a save. */
    protected open fun tickServer() {
        if (--ticksUntilAutosave > 0) return
        ticksUntilAutosave = AUTOSAVE_TICKS
        saveEverything(true, false, false)
    }

    /** Saves the worlds and players; true when all were saved. */
    fun saveEverything(suppressLog: Boolean, flush: Boolean, force: Boolean): Boolean {
        val result = CallbackInfoReturnable<Boolean>("saveEverything", false, saveAllChunks(suppressLog, flush, force))
        MixinHandlers.call(MixinMinecraftServer(), "polyplus\$captureAfterSave", suppressLog, flush, force, result)
        return result.getReturnValue()
    }

    /** Saves the worlds (this server has none on disk); true when they were saved. */
    protected open fun saveAllChunks(suppressLog: Boolean, flush: Boolean, force: Boolean): Boolean = true

    /** Asks the server to stop; with [wait], returns once its thread has finished. */
    fun halt(wait: Boolean) {
        running = false
        if (wait) serverThread.join()
    }

    companion object {
        const val TICK_MILLIS = 50L
        const val SAVE_MILLIS = 200L
        /** The game's autosave interval, in ticks. */
        const val AUTOSAVE_TICKS = 6000
    }
}
