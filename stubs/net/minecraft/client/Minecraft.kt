// Stand-in for Minecraft's client (host program, not rebuilt): the current screen, tasks queued
// for the client thread, the client tick (its key bindings: the chat key opens the chat) and the signed-in user (from the launcher's
// polyplus.user.* settings); a singleplayer world is joined through a local connection to its server. The launcher (KnotClient) creates it and runs it. The lobby's
// MixinMinecraft, MixinMinecraftWorldLoad and MixinPingPick hooks run where Mixin merges them
// (MixinHandlers): at the construction's end, a frame's head, a tick's end, joining and leaving a
// world, pausing, loading a saved world and picking a block.
// A frame while the window has lost the focus pauses a world with no screen open (Pause on Lost Focus).
package net.minecraft.client

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.Gui
import net.minecraft.client.gui.components.debug.DebugScreenEntryList
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.RenderBuffers
import net.minecraft.client.renderer.extract.LevelExtractor
import net.minecraft.client.server.IntegratedServer
import net.minecraft.client.sounds.SoundManager
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.LevelSettings
import net.minecraft.world.phys.HitResult
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.polyplus.mixin.client.MixinMinecraftWorldLoad
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraft as LobbyHooks
import org.melmevik.polyplus.mixin.client.ping.MixinPingPick
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// Open: in the game the mixins' accessor interfaces are merged into this class, and Java (MixinGui) casts to one
// only from a class that isn't final. Like the game's with the lobby's MixinMinecraft merged in (whose hooks
// cast it to the game's class), it extends that mixin.
open class Minecraft(config: net.minecraft.client.main.GameConfig) : LobbyHooks(), Executor, org.melmevik.polyplus.mixin.client.access.MinecraftAccessor,
    org.melmevik.polyplus.mixin.client.ping.PingPickInvoker {
    /** The other listed mixins on this class whose handlers the stand-in runs (they keep no state). */
    private val worldLoadHooks = MixinMinecraftWorldLoad()

    var screen: Screen? = null
        internal set(value) {
            field = value
            f_70816363 = value
        }
    var ticks = 0L
        private set
    val window = Window(854, 480)
    @JvmField
    val options = Options(this, null)
    private val framerateLimitTracker = FramerateLimitTracker(options, this)

    /** The frame limit the game draws at now; and its intermediary name. */
    fun getFramerateLimitTracker(): FramerateLimitTracker = framerateLimitTracker
    fun method_61964(): FramerateLimitTracker = getFramerateLimitTracker()
    val mouseHandler = MouseHandler()
    @JvmField
    val debugEntries = DebugScreenEntryList()
    /** Intermediary name of [debugEntries]. */
    @JvmField
    val field_61504 = debugEntries
    val font = Font()
    /** What upgrades old saves (the stand-in's saves are current: it has no fixes). */
    val fixerUpper: com.mojang.datafixers.DataFixer = object : com.mojang.datafixers.DataFixer {}
    /** Holds the screen; [setScreen] hands on to it. */
    @JvmField
    val gui = Gui(this)
    @JvmField
    val gameRenderer = GameRenderer()
    private val renderBuffers = RenderBuffers()
    val soundManager = SoundManager()
    val musicManager = net.minecraft.client.sounds.MusicManager(soundManager)

    /** The resources of the game and its mods (the class path's assets). */
    val resourceManager: net.minecraft.server.packs.resources.ResourceManager = net.minecraft.server.packs.resources.ResourceManager.CLASSPATH

    /** Intermediary name of getResourceManager. */
    fun method_1478(): net.minecraft.server.packs.resources.ResourceManager = resourceManager
    val levelRenderer = LevelRenderer()

    /** Legacy (hashed) name of [levelRenderer]. */
    val f_48619021: LevelRenderer get() = levelRenderer
    val levelExtractor = LevelExtractor()
    /** The player of this client, while in a world. */
    @JvmField
    var player: LocalPlayer? = null
    /** What the crosshair is over. */
    @JvmField
    var hitResult: HitResult? = null
    /** The camera's entity, as Kotlin's property syntax reads and writes it (Mojang's Java getter and setter). */
    @get:JvmName("cameraEntityProperty")
    @set:JvmName("cameraEntityProperty")
    var cameraEntity: Entity? = null
    @Volatile private var lastTickNanos = System.nanoTime()

    /** How far a frame is into the current tick: the time since the last tick over a tick's 50 ms. */
    private val deltaTracker = object : DeltaTracker {
        override fun getGameTimeDeltaPartialTick(runsNormally: Boolean): Float =
            if (!runsNormally) 1f else ((System.nanoTime() - lastTickNanos) / 50_000_000f).coerceIn(0f, 1f)
    }
    /** The world played, if any. Java mixins read it as a field (the game's is one). */
    @JvmField
    var level: ClientLevel? = null

    /** The overlay over the screen (the loading overlay while resources load), if any. */
    var overlay: net.minecraft.client.gui.screens.Overlay? = null

    /** Whether the start-up resource load has finished. */
    var isGameLoadFinished = false

    /** The game mode of the world joined (the lobby sets its scene's while it shows). */
    var gameMode: net.minecraft.client.multiplayer.MultiPlayerGameMode? = null

    val telemetryManager = net.minecraft.client.telemetry.ClientTelemetryManager()

    /**
     * Legacy (hashed) name of [level]: the legacy mixins read it as a field too, so it is a second
     * field, set with [level] wherever the stand-in joins or leaves a world.
     */
    @JvmField
    var f_26407825: ClientLevel? = null

    /** Legacy (hashed) name of [player]. */
    val f_28396371: LocalPlayer? get() = player

    /** Legacy (hashed) names of the window's width and height in pixels. */
    @JvmField
    val f_31800787: Int = window.guiScaledWidth
    @JvmField
    val f_74192110: Int = window.guiScaledHeight
    var singleplayerServer: IntegratedServer? = null
        private set

    /** Whether the open world is the integrated server's. */
    fun hasSingleplayerServer(): Boolean = singleplayerServer != null

    /** Legacy (hashed) name of [singleplayerServer]. */
    val f_54883745: IntegratedServer? get() = singleplayerServer
    var user = User.fromSettings()
    val skinManager = net.minecraft.client.resources.SkinManager()
    var particleEngine = net.minecraft.client.particle.ParticleEngine(null, net.minecraft.client.particle.ParticleResources())
        private set

    /** Ticks before the next attack may swing (the game's missTime); the stand-in's player attacks nothing. */
    private var missTime = 0

    /** The account services' answers for the user (their targets in the game; the stand-in reads none of them). */
    private var profileFuture: java.util.concurrent.CompletableFuture<com.mojang.authlib.yggdrasil.ProfileResult>? = null
    private var userApiService: com.mojang.authlib.minecraft.UserApiService? = null
    private var userPropertiesFuture: java.util.concurrent.CompletableFuture<com.mojang.authlib.minecraft.UserApiService.UserProperties>? = null
    private var profileKeyPairManager: net.minecraft.client.multiplayer.ProfileKeyPairManager? = null

    /** MinecraftAccessor's setters, as Mixin merges them into the game's class. */
    override fun `polyplus$setAttackDelay`(value: Int) { missTime = value }
    override fun `polyplus$setUser`(user: User) { this.user = user }
    override fun `polyplus$setProfileFuture`(future: java.util.concurrent.CompletableFuture<com.mojang.authlib.yggdrasil.ProfileResult>) { profileFuture = future }
    override fun `polyplus$setUserApiService`(service: com.mojang.authlib.minecraft.UserApiService) { userApiService = service }
    override fun `polyplus$setUserPropertiesFuture`(future: java.util.concurrent.CompletableFuture<com.mojang.authlib.minecraft.UserApiService.UserProperties>) { userPropertiesFuture = future }
    override fun `polyplus$setProfileKeyPairManager`(manager: net.minecraft.client.multiplayer.ProfileKeyPairManager) { profileKeyPairManager = manager }
    override fun `polyplus$setParticleEngine`(particleEngine: net.minecraft.client.particle.ParticleEngine) { this.particleEngine = particleEngine }

    /** Intermediary name of [skinManager]'s getter. */
    fun method_1582(): net.minecraft.client.resources.SkinManager = skinManager

    /** The signed-in user's profile: its id and name (the launcher hands over no properties here). */
    val gameProfile: com.mojang.authlib.GameProfile
        get() = profileOfUser?.takeIf { it.first === user }?.second
            ?: com.mojang.authlib.GameProfile(user.getProfileId() ?: java.util.UUID.nameUUIDFromBytes("OfflinePlayer:${user.getName()}".toByteArray()), user.getName())
                .also { profileOfUser = user to it }
    private var profileOfUser: Pair<User, com.mojang.authlib.GameProfile>? = null

    private val services = net.minecraft.server.Services(com.mojang.authlib.minecraft.MinecraftSessionService())

    val textureManager = net.minecraft.client.renderer.texture.TextureManager()

    /** Intermediary name of [textureManager]'s getter. */
    fun method_1531(): net.minecraft.client.renderer.texture.TextureManager = textureManager

    /** Mojang's services: the session service that reads and fetches profiles. */
    fun services(): net.minecraft.server.Services = services

    /** Intermediary name of the session service's getter. */
    fun method_1495(): com.mojang.authlib.minecraft.MinecraftSessionService = services.sessionService()

    /** Whether the game window has the input focus (the window's focus callback sets it). */
    @get:JvmName("isWindowActiveProperty")
    @set:JvmName("isWindowActiveProperty")
    var isWindowActive = true

    fun isWindowActive(): Boolean = isWindowActive

    private val directoryValidator by lazy { net.minecraft.world.level.validation.DirectoryValidator { false } }

    /** The saves folder (`saves/` in the game's folder), backups going to `backups/`. */
    val levelSource by lazy {
        net.minecraft.world.level.storage.LevelStorageSource(gameDirectory.toPath().resolve("saves"), gameDirectory.toPath().resolve("backups"), directoryValidator)
    }

    /** Which symlinks a world folder may hold: none here. */
    fun directoryValidator(): net.minecraft.world.level.validation.DirectoryValidator = directoryValidator

    fun createWorldOpenFlows() = net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(this, levelSource)

    /** The game's folder: the loader's game dir (the `polyplus.gameDir` setting). */
    val gameDirectory: java.io.File get() = net.fabricmc.loader.api.FabricLoader.getInstance().gameDir.toFile()

    /** Legacy (hashed) name of [gameDirectory]. */
    val f_25803373: java.io.File get() = gameDirectory
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    /** The server connection, set by ClientPacketListener when it joins. */
    internal var connection: ClientPacketListener? = null

    fun getConnection(): ClientPacketListener? = connection
    fun method_1562(): ClientPacketListener? = connection

    /** The server being played on; null in singleplayer and the menus. */
    var currentServer: net.minecraft.client.multiplayer.ServerData? = null

    init {
        instance = this
    }

    /** Whether this game may join servers; nothing here turns multiplayer off. */
    fun allowsMultiplayer(): Boolean = true

    /** Intermediary name of [allowsMultiplayer]. */
    fun method_29043(): Boolean = allowsMultiplayer()

    /** Opens [screen] through [Gui.setScreen], as the game does. */
    fun setScreen(screen: Screen?) = gui.setScreen(screen)

    /** Shows [screen] at once (the host draws every frame, so setting it is enough). */
    fun setScreenAndShow(screen: Screen?) = setScreen(screen)

    /** Intermediary name of [setScreen]. */
    fun method_1507(screen: Screen?) = setScreen(screen)

    private var running = true

    /** Whether the game loop goes on; [stop] (the title screen's quit) ends it. */
    fun isRunning(): Boolean = running

    fun stop() {
        running = false
    }

    /** Intermediary names of [stop] and [createWorldOpenFlows]. */
    fun method_1592() = stop()
    fun method_41735() = createWorldOpenFlows()

    /** The window title, with MixinMinecraftTitle's brand merged in. */
    fun createTitle(): String = net.fabricmc.loader.impl.launch.knot.MixinHandlers.call(
        org.melmevik.polyplus.mixin.client.MixinMinecraftTitle(), "polyplus\$oneClientTitle",
        "Minecraft* " + net.fabricmc.loader.impl.launch.knot.KnotClient.MINECRAFT_VERSION,
    ) as String

    /** The thread that runs the client's ticks; until the first tick, the one that created it. */
    @Volatile
    private var clientThread: Thread = Thread.currentThread()

    /** Whether the caller is on the client thread. */
    fun isSameThread(): Boolean = Thread.currentThread() === clientThread

    override fun execute(task: Runnable) {
        tasks.add(task)
    }

    /** Queues [task] for the client thread's next tick, as [execute] does. */
    fun schedule(task: Runnable) = execute(task)

    /**
     * One client tick: queued tasks first, then the overlay and the screen, the music, and the world's
     * entities and time while it isn't paused, between OneConfig's tick events; the lobby's tick hook at its end.
     */
    fun tick() {
        lastTickNanos = System.nanoTime()
        clientThread = Thread.currentThread()
        EventManager.post(TickEvent.Start)
        while (true) tasks.poll()?.run() ?: break
        overlay?.tick()
        screen?.tick()
        if (overlay == null && screen == null && player != null) handleKeybinds()
        musicManager.tick()
        level?.takeUnless { isPaused() }?.let { level ->
            gameRenderer.tick()
            for (entity in level.entitiesForRendering()) if (!entity.isRemoved()) level.tickNonPassenger(entity)
            level.tick { true }
        }
        ticks++
        EventManager.post(TickEvent.End)
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this)
        // The window draws the screen through Compose after each tick: that is the frame's end.
        EventManager.post(FramebufferRenderEvent.End)
        MixinHandlers.call(this, "polyplus\$tickLobby", CallbackInfo("method_1574", false))
    }

    /** The clicks of the key bindings the game acts on: the chat key opens the chat screen. */
    private fun handleKeybinds() {
        while (options.keyChat.consumeClick()) openChatScreen("")
    }

    fun openChatScreen(initial: String) = setScreen(net.minecraft.client.gui.screens.ChatScreen(initial))

    /** The pick-block key's action (copying the looked-at block to the hotbar), with MixinPingPick's head hook; the stand-in has no inventory to fill. */
    fun pickBlockOrEntity() {
        val head = CallbackInfo("pickBlockOrEntity", true)
        MixinHandlers.call(MixinPingPick(), "polyplus\$yieldToPing", head)
    }

    /** PingPickInvoker's invoker, as Mixin merges it into the game's class. */
    override fun `polyplus$pick`() = pickBlockOrEntity()

    /** Legacy (hashed) name of [tick]. */
    fun m_67975642() = tick()

    /**
     * One frame: the lobby's and the menu backdrop's frame-head hooks, a client tick, the pause when the window lost the focus, the player turned by the mouse's movement,
     * then the frame's extraction and render (the window draws the screen through Compose).
     */
    fun runTick(renderLevel: Boolean) {
        MixinHandlers.call(this, "polyplus\$stepLobbyClock", renderLevel, CallbackInfo("method_1523", false))
        MixinHandlers.call(menuBackdropFrame, "polyplus\$beginMenuBackdropFrame", CallbackInfo("m_97212553", false))
        tick()
        if (!isWindowActive && options.pauseOnLostFocus && level != null && screen == null) pauseGame(false)
        mouseHandler.method_1606(System.nanoTime() / 1e9)
        gameRenderer.extract(deltaTracker, !isPaused())
        gameRenderer.render(deltaTracker.getGameTimeDeltaPartialTick(true), System.nanoTime(), renderLevel)
        frames++
        val second = System.nanoTime() / 1_000_000_000L
        if (second != fpsSecond) {
            fps = frames
            frames = 0
            fpsSecond = second
        }
    }

    private val menuBackdropFrame = org.melmevik.polyplus.mixin.client.MixinMinecraft()

    private var frames = 0
    private var fpsSecond = 0L
    private var fps = 0

    /** Frames drawn in the last whole second. */
    fun getFps(): Int = fps

    /** Legacy (hashed) name of [runTick]. */
    fun m_97212553() = runTick(true)

    /** Frames a second: the player's limit in a world, 60 on menus. */
    fun getFramerateLimit(): Int = if (level == null && screen != null) MENU_FRAMERATE else options.framerateLimit

    /** Legacy (hashed) name of [getFramerateLimit]. */
    fun m_53086118(): Int = getFramerateLimit()

    fun isFramerateLimitBelowMax(): Boolean = getFramerateLimit() < Options.UNLIMITED_FRAMERATE

    /** Legacy (hashed) name of [isFramerateLimitBelowMax]. */
    fun m_64220680(): Boolean = isFramerateLimitBelowMax()

    /**
     * Starts the singleplayer server of save [folder]; the world joins once it runs: its level (the ground of
     * the world's superflat layers, the default ones when it has none) with the player standing at its spawn.
     */
    fun launchIntegratedServer(folder: String, levelName: String, settings: LevelSettings?) {
        loadLevel(null, "")
        singleplayerServer = IntegratedServer(folder, levelName, settings)
        val joined = ClientLevel(settings?.flat ?: net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings.getDefault())
        player = LocalPlayer(joined, gameProfile).also {
            it.snapTo(0.5, joined.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0).toDouble(), 0.5, 0f, 0f)
            it.setOnGround(true)
            joined.addEntity(it)
        }
        setLevel(joined)
        // The client's end of the local connection, whose packets the server's side takes in memory; the server lists the player.
        ClientPacketListener(this).also {
            it.server = net.minecraft.server.network.ServerGamePacketListenerImpl(it, gameProfile.name)
            it.onPlayerInfo(net.minecraft.client.multiplayer.PlayerInfo(gameProfile))
        }.onJoin()
    }

    /**
     * Loads a saved world: leaves the one played (with the progress screen), then starts the world's
     * integrated server from [worldStem].
     */
    fun doWorldLoad(
        levelSource: net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess,
        packRepository: net.minecraft.server.packs.repository.PackRepository,
        worldStem: net.minecraft.server.WorldStem,
        loadedRules: java.util.Optional<net.minecraft.world.level.gamerules.GameRules>,
        newWorld: Boolean,
    ) {
        MixinHandlers.call(worldLoadHooks, "polyplus\$noteWorldLoad", levelSource, packRepository, worldStem, loadedRules, newWorld, CallbackInfo("doWorldLoad", false))
        MixinHandlers.call(worldLoadHooks, "polyplus\$preparingCard", this, Operation<Void> { disconnectWithProgressScreen(); null })
        // The loading screen, which closes into the world on its tick once the level is ready.
        val tracker = net.minecraft.client.multiplayer.LevelLoadTracker()
        setScreen(net.minecraft.client.gui.screens.LevelLoadingScreen(tracker, net.minecraft.client.gui.screens.LevelLoadingScreen.Reason.OTHER))
        launchIntegratedServer(levelSource.levelId, worldStem.worldDataAndGenSettings().data().getLevelName(), null)
        tracker.setProgress(1f)
        tracker.isLevelReady = true
    }

    /** Leaves the world played, showing [screen] meanwhile. */
    fun disconnect(screen: Screen, keepResourcePacks: Boolean) = disconnect(screen, keepResourcePacks, true)

    /** [disconnect], with the lobby's capture hooks at its head and return. */
    fun disconnect(screen: Screen, keepResourcePacks: Boolean, stopSound: Boolean) {
        MixinHandlers.call(this, "polyplus\$captureOnLeave", screen, keepResourcePacks, stopSound, CallbackInfo("method_18096", false))
        loadLevel(null, "disconnect")
        setScreen(screen)
        MixinHandlers.call(this, "polyplus\$landLeaveCapture", screen, keepResourcePacks, stopSound, CallbackInfo("method_18096", false))
    }

    /** Legacy (hashed) name of [launchIntegratedServer]. */
    fun m_16362034(folder: String, levelName: String, settings: LevelSettings?) = launchIntegratedServer(folder, levelName, settings)

    /**
     * Sets the client world; leaving one ([level] null) asks the singleplayer server to stop, without
     * waiting. OneConfig's world events tell the world left and the world joined.
     */
    fun loadLevel(level: ClientLevel?, cause: String) {
        if (level == null) {
            // The local connection closes with its server.
            if (singleplayerServer != null) connection?.onDisconnect()
            singleplayerServer?.halt(false)
            singleplayerServer = null
        }
        if (this.level != null) EventManager.post(WorldEvent.Unload)
        this.level = level
        f_26407825 = level
        if (level == null) player = null
        updateLevelInEngines(level, true)
        if (level != null) EventManager.post(WorldEvent.Load)
    }

    /** Joins [level] (the game's setLevel), with the lobby's head hook: the lobby scene stops first. */
    fun setLevel(level: ClientLevel) {
        MixinHandlers.call(this, "polyplus\$releaseLobby", level, CallbackInfo("method_1481", false))
        loadLevel(level, "join")
    }

    /** Hands the level to the renderer (the stand-in has no other engines), with the lobby's head hook. */
    fun updateLevelInEngines(level: ClientLevel?, stopSound: Boolean) {
        MixinHandlers.call(this, "polyplus\$releaseLobbyEngines", level, stopSound, CallbackInfo("method_18097", false))
        gameRenderer.setLevel(level)
    }

    /** Leaves the world played as a connection starts (intermediary name; no other state to clear here). */
    fun method_76797(disconnecting: Boolean) = loadLevel(null, "connect")

    /** Whether the world played is this client's own singleplayer server. */
    val isLocalServer: Boolean get() = hasSingleplayerServer()

    /** Leaves the world played, showing the saving screen of a singleplayer world or the progress screen of a server. */
    fun disconnectWithSavingScreen() = disconnect(net.minecraft.client.gui.screens.GenericMessageScreen(net.minecraft.network.chat.Component.translatable("menu.savingLevel")), false)

    fun disconnectWithProgressScreen() = disconnect(net.minecraft.client.gui.screens.ProgressScreen(true), false)

    /** Legacy (hashed) names of [execute], [setScreen], [stop] and the singleplayer server. */
    fun m_78135006(task: Runnable) = execute(task)
    fun m_12353564() = stop()
    fun m_52715402(screen: Screen?) = setScreen(screen)
    fun m_37046522(): IntegratedServer? = singleplayerServer

    /** Legacy (hashed) name of [loadLevel]. */
    fun m_49232044(level: ClientLevel?, cause: String) = loadLevel(level, cause)

    /**
     * Intermediary names of [runTick], [tick], setLevel (a world joined: [loadLevel]), [disconnect] (with its
     * sound flag), the engines' level swap (the stand-in has no engines to give it), pauseGame (the pause
     * screen over the world, unless one is open) and [isLocalServer]: the lobby's MixinMinecraft hooks them.
     */
    fun method_1523(renderLevel: Boolean) = runTick(renderLevel)
    fun method_1574() = tick()
    fun method_1481(level: ClientLevel) = setLevel(level)
    fun method_18096(screen: Screen, keepResourcePacks: Boolean, stopSound: Boolean) = disconnect(screen, keepResourcePacks, stopSound)
    fun method_18097(level: ClientLevel?, stopSound: Boolean) = updateLevelInEngines(level, stopSound)
    fun pauseGame(pauseOnly: Boolean) {
        val head = CallbackInfo("method_20539", true)
        MixinHandlers.call(this, "polyplus\$noLobbyPause", head)
        if (head.isCancelled) return
        if (screen == null) setScreen(net.minecraft.client.gui.screens.PauseScreen(!pauseOnly))
    }
    fun method_20539(pauseOnly: Boolean) = pauseGame(pauseOnly)
    fun method_22108(): Boolean = isLocalServer

    fun method_1548(): User = user

    /** The entity the camera follows; none set means the player. */
    fun getCameraEntity(): Entity? = cameraEntity
    fun getDeltaTracker(): DeltaTracker = deltaTracker

    /** Intermediary names of [getCameraEntity] and [getDeltaTracker]. */
    val field_1719: Entity? get() = getCameraEntity()
    fun method_61966(): DeltaTracker = getDeltaTracker()

    fun setCameraEntity(entity: Entity?) {
        cameraEntity = entity
    }

    /** Intermediary names of [options], [level], [player], [gameRenderer], [hitResult] and [getCameraEntity]. */
    /**
     * Whether the game is paused: a pausing screen is open over a singleplayer world (the lobby's hook on
     * the screen's answer, as the frame asks it, counts the pause PauseRouter holds).
     */
    fun isPaused(): Boolean = singleplayerServer != null &&
        screen?.let { MixinHandlers.call(this, "polyplus\$holdPause", it.isPauseScreen()) as Boolean } == true

    /** [isPaused] as Kotlin's property syntax reads it. */
    val isPaused: Boolean @JvmName("isPausedProperty") get() = isPaused()

    /** Intermediary names of [isPaused], the singleplayer server, [hasSingleplayerServer] (isLocalServer) and [currentServer]. */
    fun method_1493(): Boolean = isPaused()
    fun method_1576(): IntegratedServer? = singleplayerServer
    fun method_1496(): Boolean = hasSingleplayerServer()
    fun method_1558(): net.minecraft.client.multiplayer.ServerData? = currentServer
    @JvmField
    val field_1690: Options = options
    val field_1687: ClientLevel? get() = level
    val field_1724: LocalPlayer? get() = player
    val field_1773: GameRenderer get() = gameRenderer
    fun renderBuffers(): RenderBuffers = renderBuffers
    fun method_22940(): RenderBuffers = renderBuffers()
    fun method_1483(): SoundManager = soundManager
    val field_1772: Font get() = font
    val field_1765: HitResult? get() = hitResult
    fun method_1560(): Entity? = getCameraEntity()
    val entityRenderDispatcher = net.minecraft.client.renderer.entity.EntityRenderDispatcher()

    /** Legacy (hashed) and intermediary names of [entityRenderDispatcher]'s getter. */
    fun m_64046137(): net.minecraft.client.renderer.entity.EntityRenderDispatcher = entityRenderDispatcher
    fun method_1561(): net.minecraft.client.renderer.entity.EntityRenderDispatcher = entityRenderDispatcher
    private val shaderManager = net.minecraft.client.renderer.ShaderManager()
    fun getShaderManager(): net.minecraft.client.renderer.ShaderManager = shaderManager

    /** Intermediary name of [getShaderManager]. */
    fun method_62887(): net.minecraft.client.renderer.ShaderManager = getShaderManager()

    /** Intermediary name of the game profile's getter. */
    fun method_53462(): com.mojang.authlib.GameProfile = gameProfile

    val keyboardHandler = KeyboardHandler()

    /** Intermediary name of [keyboardHandler]. */
    val field_1774: KeyboardHandler get() = keyboardHandler

    class Window(val guiScaledWidth: Int, val guiScaledHeight: Int) {
        private var minimized = false

        /** Window pixels per GUI pixel. */
        fun getGuiScale(): Double = 1.0

        /** Intermediary name of [getGuiScale]. */
        fun method_4495(): Double = getGuiScale()
        val guiScale: Int get() = getGuiScale().toInt()

        /** The framebuffer's width and height in window pixels. */
        val width: Int get() = (guiScaledWidth * getGuiScale()).toInt()
        val height: Int get() = (guiScaledHeight * getGuiScale()).toInt()

        fun isMinimized(): Boolean = minimized

        /** The window's size in screen pixels: the framebuffer's here. */
        val screenWidth: Int get() = width
        val screenHeight: Int get() = height

        /** The native window's handle: the stand-in shows its screens in an AWT window and has none (0). */
        fun handle(): Long = 0L

        /** Whether the window fills the screen; the title screen's button flips it. */
        var isFullscreen = false
            private set

        fun toggleFullScreen() {
            isFullscreen = !isFullscreen
        }

        /** Intermediary name of [toggleFullScreen]. */
        fun method_4500() = toggleFullScreen()

        /** The host window reports being minimized (iconified) and restored. */
        fun onIconify(window: Long, iconified: Boolean) {
            minimized = iconified
        }

        /** Intermediary names of [guiScaledWidth] and [guiScaledHeight]. */
        fun method_4486(): Int = guiScaledWidth
        fun method_4502(): Int = guiScaledHeight

        /** Intermediary names of [width] and [height]. */
        fun method_4489(): Int = width
        fun method_4506(): Int = height

        /** The monitor the window would go fullscreen on. */
        fun findBestMonitor(): com.mojang.blaze3d.platform.Monitor? = com.mojang.blaze3d.platform.Monitor.primary()

        /** The fullscreen mode the player picked; empty for the monitor's current one. */
        var preferredFullscreenVideoMode: java.util.Optional<com.mojang.blaze3d.platform.VideoMode> = java.util.Optional.empty()

        /** Applies [preferredFullscreenVideoMode]: the stand-in's window isn't fullscreen, so the desktop keeps its mode. */
        fun changeFullscreenVideoMode() {}

        /** Intermediary names of the monitor and fullscreen mode members. */
        fun method_20831(): com.mojang.blaze3d.platform.Monitor? = findBestMonitor()
        fun method_4511(): java.util.Optional<com.mojang.blaze3d.platform.VideoMode> = preferredFullscreenVideoMode
        fun method_4505(mode: java.util.Optional<com.mojang.blaze3d.platform.VideoMode>) {
            preferredFullscreenVideoMode = mode
        }
        fun method_4475() = changeFullscreenVideoMode()
    }

    /** The resource packs folder (resourcepacks in the game folder) and the repository over it. */
    val resourcePackDirectory: java.nio.file.Path get() = gameDirectory.toPath().resolve("resourcepacks")
    val resourcePackRepository by lazy {
        net.minecraft.server.packs.repository.PackRepository(
            net.minecraft.server.packs.repository.FolderRepositorySource(
                resourcePackDirectory, net.minecraft.server.packs.PackType.CLIENT_RESOURCES,
                net.minecraft.server.packs.repository.PackSource.DEFAULT, directoryValidator()
            )
        ).also { it.reload(); it.setSelected(options.resourcePacks) }
    }

    /** The narrator front (speaks through text2speech when the setting is on). */
    val narrator by lazy { GameNarrator(this) }

    /** The game's languages (English only here). */
    val languageManager by lazy { net.minecraft.client.resources.language.LanguageManager(options.f_30640995) }

    /** Reloads resources; the stand-in's resources are read where used, so the language, the sound events and the player renderers are all it keeps. */
    fun reloadResourcePacks() {
        languageManager.onResourceManagerReload(resourceManager)
        soundManager.reload(resourceManager)
        entityRenderDispatcher.onResourceManagerReload(resourceManager)
    }

    /** Intermediary name of [reloadResourcePacks], as the modern game returns it: the reload, done. */
    fun method_1521(): java.util.concurrent.CompletableFuture<Void> = java.util.concurrent.CompletableFuture.completedFuture<Void>(null).also { reloadResourcePacks() }

    /** The GPU warn list the video settings consult. */
    val gpuWarnlistManager = net.minecraft.client.renderer.GpuWarnlistManager()

    /** Mip levels the texture atlases are built with (the video settings' mipmap level). */
    var maxMipLevel = 4
        private set

    fun updateMaxMipLevel(levels: Int) {
        maxMipLevel = levels
    }

    /** Reloads the textures after a video change: the resource packs, as [reloadResourcePacks]. */
    fun delayTextureReload() = reloadResourcePacks()

    /** Intermediary names of the video settings' members and of [languageManager], [resourcePackRepository], [resourcePackDirectory], [levelRenderer]. */
    fun method_30049(): net.minecraft.client.renderer.GpuWarnlistManager = gpuWarnlistManager
    fun method_24041(levels: Int) = updateMaxMipLevel(levels)
    fun method_1513() = delayTextureReload()
    fun method_1526(): net.minecraft.client.resources.language.LanguageManager = languageManager
    fun method_1520() = resourcePackRepository
    fun method_1479(): java.nio.file.Path = resourcePackDirectory
    val field_1769: net.minecraft.client.renderer.LevelRenderer get() = levelRenderer

    /** Hashed (1.8.9) names of [options], [screen], [font], [languageManager] and [reloadResourcePacks]. */
    val f_58088711: Options get() = options
    /** (The legacy screens read it as a field: [screen]'s setter keeps it.) */
    @JvmField
    var f_70816363: Screen? = null
    val f_21497584: Font get() = font
    fun m_38958848(): net.minecraft.client.resources.language.LanguageManager = languageManager
    fun m_16950819() = reloadResourcePacks()

    /** The Realms data the Realms screens subscribe to (a field the game sets at start). */
    private var realmsDataFetcher: com.mojang.realmsclient.gui.RealmsDataFetcher? = null

    fun realmsDataFetcher(): com.mojang.realmsclient.gui.RealmsDataFetcher =
        realmsDataFetcher ?: com.mojang.realmsclient.gui.RealmsDataFetcher(com.mojang.realmsclient.client.RealmsClient.getOrCreate()).also { realmsDataFetcher = it }

    /** Whether [id] is the signed-in player's profile id. */
    fun isLocalPlayer(id: java.util.UUID): Boolean = id == user.getProfileId()

    /** Intermediary names of [realmsDataFetcher], [isLocalPlayer] and [window]. */
    fun method_44646(): com.mojang.realmsclient.gui.RealmsDataFetcher = realmsDataFetcher()
    fun method_52701(id: java.util.UUID): Boolean = isLocalPlayer(id)
    fun method_22683(): Window = window

    /**
     * The first resource load, which the launcher starts once the mods are initialised (Fabric runs
     * the client entrypoints before it): on a worker thread under the loading overlay, whose tick
     * hands its end to [onGameLoadFinished]; with no window to show the overlay in ([shown] false), at once.
     */
    fun loadFirstResources(shown: Boolean) {
        // OneConfig, started with the mods, readies its UI sound pack as the load begins.
        org.melmevik.oneconfig.internal.ui.sound.ExternalSounds.load()
        if (!shown) {
            reloadResourcePacks()
            return onGameLoadFinished()
        }
        val load = java.util.concurrent.CompletableFuture.runAsync(::reloadResourcePacks)
        val reload = object : net.minecraft.server.packs.resources.ReloadInstance {
            override fun done() = load
            override fun getActualProgress() = if (load.isDone) 1f else 0f
        }
        gui.setOverlay(net.minecraft.client.gui.screens.LoadingOverlay(this, reload, { failure ->
            failure.ifPresent { throw it }
            onGameLoadFinished()
        }, false))
    }

    /** The first load's end: the game is loaded and its first menu opens (the title screen, with no world). */
    private fun onGameLoadFinished() {
        isGameLoadFinished = true
        setScreen(null)
    }

    init {
        // The constructor's end, where the lobby's MixinMinecraft notes quick play.
        MixinHandlers.call(this, "polyplus\$noteQuickPlay", config, CallbackInfo("<init>", false))
    }

    companion object {
        const val MENU_FRAMERATE = 60
        private lateinit var instance: Minecraft

        @JvmStatic
        fun getInstance(): Minecraft = instance

        /** Legacy (hashed) name of [getInstance]. */
        @JvmStatic
        fun m_20213497(): Minecraft = getInstance()

        @JvmStatic
        fun method_1551(): Minecraft = getInstance()
    }
}
