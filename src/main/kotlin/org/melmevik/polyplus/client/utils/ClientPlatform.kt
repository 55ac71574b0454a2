package org.melmevik.polyplus.client.utils

import java.awt.Desktop
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.util.Util
import net.minecraft.world.entity.player.PlayerModelType
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.logging.log4j.LogManager

/** Rotates the current pose by [rotation] (the lobby's antics and the pets turn drawn bodies this way). */
fun com.mojang.blaze3d.vertex.PoseStack.rotateBy(rotation: org.joml.Quaternionf) = mulPose(rotation)

@JvmName("rotatePoseBy")
fun rotateBy(poseStack: com.mojang.blaze3d.vertex.PoseStack, rotation: org.joml.Quaternionf) = poseStack.mulPose(rotation)

/** The client's view of the game and the machine it runs on: screens and the desktop. */
object ClientPlatform {
    private val LOGGER = LogManager.getLogger("PolyPlus/Platform")

    @JvmStatic
    fun currentScreen(): Screen? = Minecraft.getInstance().screen

    @JvmStatic
    fun setScreen(screen: Screen?) = Minecraft.getInstance().setScreen(screen)

    /** The signed-in player's profile id; without one from the launcher, the offline id of its name (as Minecraft plays offline). */
    @JvmStatic
    fun localPlayerUuid(): UUID = Minecraft.getInstance().user.let {
        it.getProfileId() ?: UUID.nameUUIDFromBytes("OfflinePlayer:${it.getName()}".toByteArray())
    }

    /** The signed-in player's name. */
    @JvmStatic
    fun localPlayerName(): String = Minecraft.getInstance().user.getName()

    /** Whether a world is loaded (the lobby's terrain backdrop counts; callers that mind check LobbyScene.terrainActive). */
    @JvmStatic
    fun inWorld(): Boolean = Minecraft.getInstance().level != null

    /** Whether the game window has the focus. */
    @JvmStatic
    fun windowFocused(): Boolean = Minecraft.getInstance().isWindowActive

    /** Whether the game runs on macOS. */
    @JvmStatic
    fun isMac(): Boolean = Util.getPlatform() == Util.OS.OSX

    /** Runs [task] on the client thread, with the client's queued tasks. */
    @JvmStatic
    fun runOnMain(task: () -> Unit) = Minecraft.getInstance().execute { task() }

    /** Runs [task] on the client thread and waits for its result (at once when already there); its exception is rethrown. */
    @JvmStatic
    fun <T> runOnMainSync(task: () -> T): T {
        val mc = Minecraft.getInstance()
        if (mc.isSameThread()) return task()
        return try {
            CompletableFuture.supplyAsync(task, mc).join()
        } catch (e: CompletionException) {
            throw e.cause ?: e
        }
    }

    /** Whether the signed-in player's skin has slim arms (call on the client thread). */
    @JvmStatic
    fun localSkinSlim(): Boolean = Minecraft.getInstance().let {
        it.skinManager.createLookup(it.gameProfile, false).get().model() == PlayerModelType.SLIM
    }

    /** [localSkinSlim] read on the client thread; null when the client doesn't answer in [SKIN_WAIT_MS]. */
    suspend fun awaitLocalSkinSlim(): Boolean? = withTimeoutOrNull(SKIN_WAIT_MS) {
        CompletableFuture.supplyAsync({ localSkinSlim() }, Minecraft.getInstance()).await()
    }

    private const val SKIN_WAIT_MS = 5_000L

    /** Whether the game window is minimized. */
    @JvmStatic
    fun windowMinimized(): Boolean = Minecraft.getInstance().window.isMinimized()

    /** The frame limit on the menus (no world loaded): while the window is minimized nothing is seen, so at most [MINIMIZED_MENU_FPS]. */
    @JvmStatic
    fun menuFrameLimit(limit: Int): Int =
        if (Minecraft.getInstance().level == null && windowMinimized()) minOf(limit, MINIMIZED_MENU_FPS) else limit

    private const val MINIMIZED_MENU_FPS = 10

    /** The frame limit setting's top value, which means no limit. */
    const val unlimitedFramerate = 260

    /** Opens [uri] in the system browser; a machine without one only logs it. */
    @JvmStatic
    fun openUri(uri: String) {
        runCatching { Desktop.getDesktop().browse(URI(uri)) }
            .onFailure { LOGGER.warn("Could not open {}", uri, it) }
    }
}
