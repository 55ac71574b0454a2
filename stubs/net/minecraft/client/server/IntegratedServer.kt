// Stand-in for Minecraft's singleplayer server (host class, not rebuilt): a server for one save
// folder, a new world's with its settings, a saved one's with its level.dat's, which it saves when
// the game pauses (and at the autosave and the stop) by writing the folder's level.dat (the world's
// name, game mode, hardcore and commands; its time is the world list's last played). A paused game's
// world doesn't tick.
package net.minecraft.client.server

import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.GameType
import net.minecraft.world.level.LevelSettings
import net.minecraft.world.level.storage.LevelResource
import net.minecraft.world.level.storage.LevelStorageSource
import net.minecraft.world.level.storage.WorldData

open class IntegratedServer(val folder: String, levelName: String = folder, settings: LevelSettings? = null) : MinecraftServer("Server thread") {
    /** The world's saved settings (Java reads it as getWorldData()): a new world's [settings], else its level.dat's. */
    val worldData = settings?.let {
        WorldData(levelName).apply { gameType = it.gameType; isHardcore = it.hardcore; isAllowCommands = it.allowCommands }
    } ?: WorldData.parse(LevelStorageSource.readDataTag(getWorldPath(LevelResource.LEVEL_DATA_FILE)), levelName)

    /** The host's own game mode, LAN guests' command access (null: not set) and forced game mode. */
    var personalGameMode: GameType? = null
        private set
    var guestCommandAccess: Boolean? = null
        private set
    private var forceGameMode = false

    /** The client this server plays for (none when made without one), and whether its game is paused. */
    private val minecraft = runCatching { net.minecraft.client.Minecraft.getInstance() }.getOrNull()
    private var paused = false

    /** A tick as the game's singleplayer server runs it: the world saves as the game pauses, and doesn't tick while paused. */
    override fun tickServer() {
        val wasPaused = paused
        paused = minecraft?.isPaused() == true
        if (!wasPaused && paused) saveEverything(false, false, false)
        if (!paused) super.tickServer()
    }

    /** Writes the world's level.dat, gzipped NBT with the world's settings as its Data compound (a new world's folder made first). */
    override fun saveAllChunks(suppressLog: Boolean, flush: Boolean, force: Boolean): Boolean = runCatching {
        val data = getWorldPath(LevelResource.LEVEL_DATA_FILE)
        Files.createDirectories(data.parent)
        DataOutputStream(GZIPOutputStream(Files.newOutputStream(data)).buffered()).use {
            NbtIo.write(CompoundTag().apply { put("Data", worldData.createTag()) }, it)
        }
    }.isSuccess

    /** The stand-in runs no demo worlds. */
    val isDemo: Boolean get() = false

    /** The LAN port, or -1 when the world isn't open to LAN. */
    val port: Int get() = publishedPort

    fun setWorldGameType(gameType: GameType) {
        worldData.gameType = gameType
    }

    fun setPersonalGameType(gameType: GameType) {
        personalGameMode = gameType
    }

    fun setWorldAllowCommands(allow: Boolean) {
        worldData.isAllowCommands = allow
    }

    fun setGuestCommandAccess(allow: Boolean) {
        guestCommandAccess = allow
    }

    /** Whether [player] is the one playing this world: the signed-in user. */
    fun isSingleplayerOwner(player: net.minecraft.server.players.NameAndId): Boolean =
        player.name.equals(net.minecraft.client.Minecraft.getInstance().user.name, ignoreCase = true)

    fun forceGameMode(): Boolean = forceGameMode

    fun setForceGameMode(force: Boolean) {
        forceGameMode = force
    }

    /** [resource] inside this world's save folder (saves/<folder> under the game folder). */
    fun getWorldPath(resource: LevelResource): Path =
        FabricLoader.getInstance().gameDir.resolve("saves").resolve(folder).resolve(resource.id)


    /** The LAN port this world is open on, or -1. */
    var publishedPort = -1
        private set

    val isPublished: Boolean get() = publishedPort >= 0

    /** Intermediary name of [isPublished]. */
    fun method_3860(): Boolean = isPublished

    /** Opens the world to LAN on [port] with [gameType] for guests (null: the world's own) and [commands]; false when already open. */
    fun publishServer(gameType: GameType?, commands: Boolean, port: Int): Boolean {
        if (isPublished) return false
        publishedPort = port
        return true
    }

    fun unpublishServer() {
        publishedPort = -1
    }

    /** Intermediary name of [getWorldPath]. */
    fun method_27050(resource: LevelResource): Path = getWorldPath(resource)

    /** Intermediary name of [worldData]. */
    fun method_27728(): WorldData = worldData
}
