package org.melmevik.polyplus.compat.iris

import com.mojang.renderpearl.backend.opengl.GlTexture
import net.minecraft.client.Minecraft
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL21
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyWaveState
import org.melmevik.polyplus.client.lobby.shader.DepthModel

/**
 * Works out the depth convention of the shader pipeline from the texels of the
 * main depth target: sky pixels clear to the far plane, so a sample near the top
 * and one near the bottom tell which end is far.
 */
object IrisDepthModel {
    // Lobby frames to wait before the first depth sample.
    private const val SETTLE_FRAMES = 20

    // Lobby frames after which an undecided probe gives up.
    private const val GIVE_UP_FRAMES = 240

    // Screen rows sampled, as fractions of the target height.
    private const val SKY_ROW = 0.97f
    /**
     * glReadPixels counts rows from the bottom, so SKY_ROW is near the top of the screen. For a
     * height of 1080, the sky row is 1047 and the terrain row is 32.
     */
    private const val TERRAIN_ROW = 0.03f
    /**
     * Far is 1 under forward depth and 0 under reversed depth, so a sample above 0.5 votes
     * forward.
     */
    private const val MIDPOINT = 0.5f

    private class Texels(val sky: Float, val terrain: Float)

    @Volatile
    private var probed: DepthModel? = null

    @Volatile
    private var armed = false
    private var frames = 0
    private var framebuffer = 0

    /** The probed model once settled; until then arms the probe and returns the prior guess. */
    @JvmStatic
    fun depthModel(): DepthModel =
        probed ?: run {
            // The probe only runs after a caller has asked for the model.
            armed = true
            prior
        }

    @JvmStatic
    fun reset() {
        // This does not re-arm the probe; the next depthModel call does.
        probed = null
        frames = 0
    }

    /** Called after the final pass of a frame. */
    @JvmStatic
    fun afterFinalPass() {
        if (!armed) return
        if (!LobbyWaveState.active()) {
            // Leaving the lobby restarts the settle delay.
            frames = 0
            return
        }
        // The counter keeps growing after SETTLE_FRAMES, so an undecided probe repeats every frame
        // from 20 until it gives up at 240.
        frames++
        if (frames >= SETTLE_FRAMES) probe()
    }

    private fun probe() {
        val texels = try {
            sample()
        } catch (t: Throwable) {
            // A failed probe settles on UNKNOWN instead of failing on every lobby frame.
            settle(DepthModel.UNKNOWN)
            LOBBY_LOGGER.warn("Iris depth probe failed, lobby post runs without depth effects", t)
            return
        }
        val model = decide(texels)
        if (model != null) {
            settle(model)
            LOBBY_LOGGER.info("Iris depth probe: sky {} terrain {} -> {} (api {}, default {})", texels.sky, texels.terrain, model, api(), versionDefault())
        } else if (frames >= GIVE_UP_FRAMES) {
            settle(DepthModel.UNKNOWN)
            LOBBY_LOGGER.warn("Iris depth probe undecided: sky {} terrain {}, lobby post runs without depth effects", texels.sky, texels.terrain)
        }
    }

    private fun settle(model: DepthModel) {
        probed = model
        armed = false
        frames = 0
        // The next sample after a reset creates a new framebuffer.
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer)
            framebuffer = 0
        }
    }

    private fun decide(texels: Texels): DepthModel? {
        val sky = vote(texels.sky)
        // Decides only when both samples agree.
        return if (sky == vote(texels.terrain)) sky else null
    }

    private fun vote(depth: Float): DepthModel =
        if (depth > MIDPOINT) DepthModel.FORWARD else DepthModel.REVERSE

    /** Reads the main depth texture at a sky row and a terrain row. */
    private fun sample(): Texels {
        val target = LobbyCompat.mainTarget(Minecraft.getInstance().gameRenderer)
        val texture = target.depthTexture as? GlTexture
            ?: throw IllegalStateException("Main depth is not a GL texture")
        val glId = texture.glId()
        if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers()
        // State is read before any change, so the finally block restores it even when the
        // completeness check throws.
        val boundRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
        val boundPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
        val rowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH)
        val skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS)
        val skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS)
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer)
            GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, glId, 0)
            // With only a depth attachment, the read buffer must be NONE for the framebuffer to be
            // complete. This is per-framebuffer state, so it needs no restore.
            GL11.glReadBuffer(GL11.GL_NONE)
            val status = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw IllegalStateException("Depth probe framebuffer incomplete: $status")
            }
            // With no pack buffer bound, glReadPixels writes into the client buffer. Zero row
            // length and skips put the single texel at index 0.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0)
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0)
            val column = target.width / 2
            return Texels(read(column, (target.height * SKY_ROW).toInt()), read(column, (target.height * TERRAIN_ROW).toInt()))
        } finally {
            // Restore the GL state borrowed above.
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, rowLength)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPixels)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, boundPack)
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, boundRead)
        }
    }

    private fun read(x: Int, y: Int): Float {
        // The stack frame frees the one-float buffer when use exits.
        MemoryStack.stackPush().use { stack ->
            val buffer = stack.mallocFloat(1)
            GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buffer)
            return buffer.get(0)
        }
    }

    private fun api(): DepthModel? {
        return try {
            val api = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
            val instance = api.getMethod("getInstance").invoke(null)
            if (api.getMethod("isReverseZDuringShaders").invoke(instance) as Boolean) DepthModel.REVERSE else DepthModel.FORWARD
        } catch (t: Throwable) {
            // Null when the Iris API class or method is absent.
            null
        }
    }

    private fun versionDefault(): DepthModel = DepthModel.REVERSE

    /**
     * Lazy, so the reflective lookup runs once.
     */
    private val prior: DepthModel by lazy { api() ?: versionDefault() }
}
