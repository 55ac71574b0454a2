package org.melmevik.polyplus.compat.iris

import com.mojang.blaze3d.opengl.GlTexture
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
 * Depth model the lobby post should assume for Iris.
 *
 * Until a probe has settled, the model reported by the Iris API is used, or the version default
 * when the API is unavailable. The probe reads one sky texel and one terrain texel from the main
 * depth attachment and lets each vote against the midpoint. Both samples have to vote the same way
 * before anything is trusted, so an undecided read resolves to nothing rather than to a wrong answer.
 */
internal object IrisDepthModel {

	/** Active final-pass frames to wait before the first probe. */
	private const val SETTLE_FRAMES = 20
	private const val GIVE_UP_FRAMES = 240
	private const val SKY_ROW = 0.97F
	private const val TERRAIN_ROW = 0.03F
	private const val MIDPOINT = 0.5F

	private class Texels(val sky: Float, val terrain: Float)

	private val prior: DepthModel by lazy { api() ?: versionDefault() }

	@Volatile
	private var probed: DepthModel? = null

	/** Whether the next final-pass frames are watched at all. */
	@Volatile
	private var armed = false

	private var frames = 0
	private var framebuffer = 0

	@JvmStatic
	fun depthModel(): DepthModel = probed ?: prior.also { armed = true }

	@JvmStatic
	fun reset() {
		// armed is left alone, and the next depthModel call re-arms the probe.
		probed = null
		frames = 0
	}

	/**
	 * Called once the post has run this frame.
	 */
	@JvmStatic
	fun afterFinalPass() {
		if (!armed) return
		if (!LobbyWaveState.active()) {
			frames = 0
			return
		}
		frames++
		if (frames >= SETTLE_FRAMES) probe()
	}

	private fun probe() {
		// Any failure, including an incomplete framebuffer, settles on UNKNOWN at once without
		// retrying.
		runCatching { sample() }
			.onSuccess { judge(it) }
			.onFailure {
				settle(DepthModel.UNKNOWN)
				LOBBY_LOGGER.warn("Iris depth probe failed, lobby post runs without depth effects", it)
			}
	}

	private fun judge(texels: Texels) {
		val model = decide(texels)
		when {
			model != null -> {
				settle(model)
				LOBBY_LOGGER.info(
					"Iris depth probe: sky {} terrain {} -> {} (api {}, default {})",
					texels.sky, texels.terrain, model, api(), versionDefault()
				)
			}

			// frames restarts at zero whenever the wave goes inactive, so giving up needs 240
			// consecutive active frames.
			frames >= GIVE_UP_FRAMES -> {
				settle(DepthModel.UNKNOWN)
				LOBBY_LOGGER.warn(
					"Iris depth probe undecided: sky {} terrain {}, lobby post runs without depth effects",
					texels.sky, texels.terrain
				)
			}
		}
	}

	private fun settle(model: DepthModel) {
		probed = model
		armed = false
		frames = 0
		if (framebuffer != 0) {
			// The probe is done, so its framebuffer is no longer needed.
			GL30.glDeleteFramebuffers(framebuffer)
			framebuffer = 0
		}
	}

	private fun decide(texels: Texels): DepthModel? {
		val sky = vote(texels.sky)
		// If the two texels disagree, the result is null rather than a guess, and the probe runs
		// again on the next active frame.
		return if (sky == vote(texels.terrain)) sky else null
	}

	/**
	 * A depth of exactly 0.5 votes REVERSE.
	 */
	private fun vote(depth: Float) =
		if (depth > MIDPOINT) DepthModel.FORWARD else DepthModel.REVERSE

	private fun sample(): Texels {
		val target = LobbyCompat.mainTarget(Minecraft.getInstance().gameRenderer)
		val glDepth = target.depthTexture as? GlTexture
			?: error("Main depth is not a GL texture")
		val glTexture = glDepth.glId()
		if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers()

		// The caller's read framebuffer, pack buffer and pack alignment are captured here and
		// restored in finally, even when the probe throws.
		val previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
		val previousPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
		val rowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH)
		val skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS)
		val skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS)
		try {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer)
			GL30.glFramebufferTexture2D(
				GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, glTexture, 0
			)
			// The framebuffer has only a depth attachment, so the read buffer must be NONE for it
			// to count as complete.
			GL11.glReadBuffer(GL11.GL_NONE)
			val status = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
			if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
				error("Depth probe framebuffer incomplete: $status")
			}

			// glReadPixels writes into PIXEL_PACK_BUFFER when one is bound, which makes its
			// destination an offset rather than an address.
			GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0)
			// Zeroed pack state makes the single float land at out[0].
			GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0)
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0)
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0)

			val x = target.width / 2
			// glReadPixels counts rows from the bottom, so with a height of 1080 the sky sample
			// reads row 1047 (near the top) and the terrain sample reads row 32 (near the bottom),
			// both at the centre column.
			return Texels(
				sky = read(x, (target.height * SKY_ROW).toInt()),
				terrain = read(x, (target.height * TERRAIN_ROW).toInt())
			)
		} finally {
			GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, rowLength)
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows)
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPixels)
			GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack)
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead)
		}
	}

	private fun read(x: Int, y: Int): Float = MemoryStack.stackPush().use { stack ->
		val out = stack.mallocFloat(1)
		GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, out)
		out.get(0)
	}

	/** Reached through reflection so that Iris stays optional. */
	private fun api(): DepthModel? = runCatching {
		val api = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
		val isReverse = api.getMethod("isReverseZDuringShaders")
		val instance = api.getMethod("getInstance").invoke(null)
		val reverse = isReverse.invoke(instance) as Boolean
		if (reverse) DepthModel.REVERSE else DepthModel.FORWARD
	}.getOrNull()

	/** Assumed when the Iris API does not report a depth model. */
	private fun versionDefault(): DepthModel = DepthModel.REVERSE
}
