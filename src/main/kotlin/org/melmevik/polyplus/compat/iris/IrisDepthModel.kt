package org.melmevik.polyplus.compat.iris

import net.minecraft.class_10868
import net.minecraft.class_310
import org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_NONE
import org.lwjgl.opengl.GL11.GL_PACK_ROW_LENGTH
import org.lwjgl.opengl.GL11.GL_PACK_SKIP_PIXELS
import org.lwjgl.opengl.GL11.GL_PACK_SKIP_ROWS
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.glGetInteger
import org.lwjgl.opengl.GL11.glPixelStorei
import org.lwjgl.opengl.GL11.glReadBuffer
import org.lwjgl.opengl.GL11.glReadPixels
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER
import org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING
import org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT
import org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE
import org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER
import org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING
import org.lwjgl.opengl.GL30.glBindFramebuffer
import org.lwjgl.opengl.GL30.glCheckFramebufferStatus
import org.lwjgl.opengl.GL30.glDeleteFramebuffers
import org.lwjgl.opengl.GL30.glFramebufferTexture2D
import org.lwjgl.opengl.GL30.glGenFramebuffers
import org.lwjgl.system.MemoryStack
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyWaveState
import org.melmevik.polyplus.client.lobby.shader.DepthModel

/**
 * Probes which depth convention Iris renders with. Once armed, it waits for a number of frames
 * with the lobby active, then reads the main depth buffer at a sky row near the top and a terrain
 * row near the bottom of the middle column. If both agree, that convention is settled for good;
 * until then the prior from Iris's API (or the version default) is returned.
 */
object IrisDepthModel {

    /** Active lobby frames to wait before reading. */
    private const val SETTLE_FRAMES = 20

    /** Frames to wait for agreement before settling undecided. */
    private const val GIVE_UP_FRAMES = 240

    /** Sky row and terrain row, as fractions of the target's height. */
    private const val SKY_ROW = 0.97f
    /**
     * GL rows count up from the bottom, so 0.97 is near the top. At height 1080 the sky row is
     * 1047 and the terrain row is 32.
     */
    private const val TERRAIN_ROW = 0.03f

    /** Depth values above this vote forward, the rest reverse. */
    private const val MIDPOINT = 0.5f

    private class Texels(val sky: Float, val terrain: Float)

    /** Iris's isReverseZDuringShaders when the API answers, otherwise [versionDefault]. */
    private val prior: DepthModel by lazy { api() ?: versionDefault() }

    /**
     * Written by settle and read by depthModel, possibly on different threads; volatile makes the
     * write visible.
     */
    @Volatile
    private var probed: DepthModel? = null

    @Volatile
    private var armed = false

    private var frames = 0
    private var framebuffer = 0

    /** The measured model once settled; otherwise arms the probe and returns the prior. */
    @JvmStatic
    fun depthModel(): DepthModel {
        probed?.let { return it }
        // Probing starts only once something asks for the model, and stays off after settling
        // until reset.
        armed = true
        return prior
    }

    @JvmStatic
    fun reset() {
        // armed and the framebuffer are left as they are; the next depthModel call re-arms the
        // probe.
        probed = null
        frames = 0
    }

    /**
     * While armed, counts frames with the lobby active and probes once [SETTLE_FRAMES] have
     * passed; the count resets whenever the lobby is inactive.
     */
    @JvmStatic
    fun afterFinalPass() {
        if (!armed) return
        if (!LobbyWaveState.active()) {
            frames = 0
            return
        }
        // frames keeps counting past SETTLE_FRAMES, so the probe repeats on every active frame
        // until it settles.
        if (++frames < SETTLE_FRAMES) return
        probe()
    }

    private fun probe() {
        // Any failure, such as a non-GL depth texture or an incomplete framebuffer, settles
        // UNKNOWN at once with no retry.
        runCatching { sample() }.onSuccess { judge(it) }.onFailure {
            settle(DepthModel.UNKNOWN)
            LOBBY_LOGGER.warn("Iris depth probe failed, lobby post runs without depth effects", it)
        }
    }

    private fun judge(texels: Texels) {
        val measured = decide(texels)
        if (measured != null) {
            settle(measured)
            LOBBY_LOGGER.info(
                "Iris depth probe: sky {} terrain {} -> {} (api {}, default {})",
                texels.sky, texels.terrain, measured, api(), versionDefault(),
            )
        } else if (frames >= GIVE_UP_FRAMES) {
            settle(DepthModel.UNKNOWN)
            LOBBY_LOGGER.warn(
                "Iris depth probe undecided: sky {} terrain {}, lobby post runs without depth effects",
                texels.sky, texels.terrain,
            )
        }
    }

    private fun settle(measured: DepthModel) {
        probed = measured
        armed = false
        frames = 0
        // The framebuffer is reused across probes and freed only here.
        if (framebuffer != 0) {
            glDeleteFramebuffers(framebuffer)
            framebuffer = 0
        }
    }

    /** Sky and terrain must vote for the same convention; otherwise the result is undecided. */
    private fun decide(texels: Texels): DepthModel? {
        val sky = vote(texels.sky)
        // Sky 0.98 and terrain 0.7 both vote FORWARD; sky 0.98 with terrain 0.1 is undecided.
        return if (sky == vote(texels.terrain)) sky else null
    }

    /**
     * A depth of exactly 0.5 votes REVERSE.
     */
    private fun vote(depth: Float): DepthModel = if (depth > MIDPOINT) DepthModel.FORWARD else DepthModel.REVERSE

    private fun sample(): Texels {
        val target = LobbyCompat.mainTarget(class_310.method_1551().field_1773)
        val id = (target.method_30278() as? class_10868)?.method_68427()
            ?: error("Main depth is not a GL texture")
        if (framebuffer == 0) framebuffer = glGenFramebuffers()
        // The read binding and pack state are saved so the finally block can put them back.
        val previousRead = glGetInteger(GL_READ_FRAMEBUFFER_BINDING)
        val previousPack = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING)
        val rowLength = glGetInteger(GL_PACK_ROW_LENGTH)
        val skipRows = glGetInteger(GL_PACK_SKIP_ROWS)
        val skipPixels = glGetInteger(GL_PACK_SKIP_PIXELS)
        try {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffer)
            glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, id, 0)
            // With no colour attachment, the read buffer must be GL_NONE or the framebuffer is
            // incomplete for reading.
            glReadBuffer(GL_NONE)
            val status = glCheckFramebufferStatus(GL_READ_FRAMEBUFFER)
            check(status == GL_FRAMEBUFFER_COMPLETE) { "Depth probe framebuffer incomplete: $status" }
            // Clear the pack buffer and pack row state so the read lands in client memory.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0)
            glPixelStorei(GL_PACK_ROW_LENGTH, 0)
            glPixelStorei(GL_PACK_SKIP_ROWS, 0)
            glPixelStorei(GL_PACK_SKIP_PIXELS, 0)
            // Middle column: a width of 1920 gives x 960.
            val x = target.field_1482 / 2
            return Texels(
                read(x, (target.field_1481 * SKY_ROW).toInt()),
                read(x, (target.field_1481 * TERRAIN_ROW).toInt()),
            )
        } finally {
            // Restore the pack row state, pack buffer and read framebuffer that were bound before.
            glPixelStorei(GL_PACK_ROW_LENGTH, rowLength)
            glPixelStorei(GL_PACK_SKIP_ROWS, skipRows)
            glPixelStorei(GL_PACK_SKIP_PIXELS, skipPixels)
            glBindBuffer(GL_PIXEL_PACK_BUFFER, previousPack)
            glBindFramebuffer(GL_READ_FRAMEBUFFER, previousRead)
        }
    }

    /** Reads one depth texel from the bound read framebuffer. */
    private fun read(x: Int, y: Int): Float = MemoryStack.stackPush().use { stack ->
        val texel = stack.mallocFloat(1)
        // With no pack buffer bound, this copies into client memory and waits for the GPU to
        // finish.
        glReadPixels(x, y, 1, 1, GL_DEPTH_COMPONENT, GL_FLOAT, texel)
        texel.get(0)
    }

    /** Iris's own answer through its API, or null when the API is absent or the call fails. */
    private fun api(): DepthModel? = runCatching {
        val iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
        val api = iris.getMethod("getInstance").invoke(null)
        // A non-Boolean result throws here and becomes null through runCatching.
        val reverse = iris.getMethod("isReverseZDuringShaders").invoke(api) as Boolean
        if (reverse) DepthModel.REVERSE else DepthModel.FORWARD
    }.getOrNull()

    /** The convention assumed when Iris's API gives no answer. */
    private fun versionDefault(): DepthModel {
        return DepthModel.FORWARD
    }
}
