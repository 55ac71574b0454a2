/*
 * Redirects the name-tag pass into the active Iris shader pack's render targets, then puts the
 * earlier framebuffers back. redirect must be followed by restore. It records the current draw and
 * read bindings and unlocks Iris's depth, color and blend locks. It then binds a framebuffer
 * writing to whichever pack texture the text shader draws into, or else the pipeline default. That
 * framebuffer is found by reading Iris private fields reflectively and is cached per color texture
 * for the current pipeline; any reflective failure turns the lookup off for good.
 */
package org.melmevik.polyplus.compat.iris

import java.lang.reflect.Field

import com.mojang.blaze3d.opengl.GlStateManager

import net.irisshaders.iris.Iris
import net.irisshaders.iris.gl.blending.BlendModeStorage
import net.irisshaders.iris.gl.blending.DepthColorStorage
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer
import net.irisshaders.iris.pipeline.IrisPipelines
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.pipeline.programs.ExtendedShader
import net.irisshaders.iris.shadows.ShadowRenderingState
import net.irisshaders.iris.targets.RenderTargets
import net.minecraft.class_10799

import org.melmevik.polyplus.client.nameplate.material.NameplatePackSurface

/**
 * Points the name-tag pass at a shader pack's render targets while Iris overrides shaders.
 */
object IrisPackTarget : NameplatePackSurface {

    /** GL framebuffer binding targets. */
    private const val GL_READ_FRAMEBUFFER = 0x8CA8

    private const val GL_DRAW_FRAMEBUFFER = 0x8CA9

    /** The draw and read binds we displaced, put back in [restore]. */
    private var savedDraw = 0
    /**
     * Only one saved pair exists, so redirect and restore must alternate: a second redirect before
     * restore overwrites the bindings to go back to.
     */
    private var savedRead = 0

    /** Whether there is a pack to take our targets from at all. */
    override fun resolve(): Boolean = Iris.getPipelineManager().pipelineNullable is IrisRenderingPipeline

    /**
     * Unlike resolve, this is false during Iris's shadow pass and whenever the pipeline is not
     * overriding shaders, even with a pack loaded.
     */
    override fun active(): Boolean = overriding() != null

    override fun unlockBlend() {
        if (BlendModeStorage.isBlendLocked()) BlendModeStorage.restoreBlend()
    }

    override fun redirect(): Boolean {
        // When this returns false, nothing is saved, unlocked or bound.
        val pipeline = overriding() ?: return false
        DepthColorStorage.unlockDepthColor()
        unlockBlend()

        // Saved before any bind, so restore can return both targets to exactly what was bound.
        savedDraw = boundFramebuffer(GL_DRAW_FRAMEBUFFER)
        savedRead = boundFramebuffer(GL_READ_FRAMEBUFFER)

        // Falls back to the pipeline's default framebuffer when no text target can be found.
        if (!bindTextTarget(pipeline)) pipeline.bindDefault()
        return true
    }

    override fun restore() {
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, savedDraw)
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, savedRead)
    }

    /** The running Iris pipeline, when it overrides shaders outside the shadow pass. */
    private fun overriding(): IrisRenderingPipeline? {
        // No pipeline, or one of another type, gives null.
        val pipeline = Iris.getPipelineManager().pipelineNullable as? IrisRenderingPipeline ?: return null
        if (!pipeline.shouldOverrideShaders() || ShadowRenderingState.areShadowsCurrentlyBeingRendered()) return null
        return pipeline
    }

    /** Framebuffers writing to a pack target, keyed by color texture; cleared when the pipeline changes. */
    private val textTargets = HashMap<Int, GlFramebuffer?>()
    /**
     * Nothing clears this flag, so once set, bindTextTarget returns false on every later call,
     * even after the pipeline changes.
     */
    private var textTargetBroken = false

    // Iris's private fields, opened once on first use.
    private val renderTargetsField: Field by lazy { accessible(IrisRenderingPipeline::class.java, "renderTargets") }
    private val beforeTranslucentField: Field by lazy {
        accessible(ExtendedShader::class.java, "writingToBeforeTranslucent")
    }
    private val afterTranslucentField: Field by lazy {
        accessible(ExtendedShader::class.java, "writingToAfterTranslucent")
    }

    private fun accessible(owner: Class<*>, name: String): Field = owner.getDeclaredField(name).apply {
        isAccessible = true
    }

    /**
     * Binds a framebuffer writing to the pack target the text shader writes to. Returns `false` when
     * there is none or Iris could not be read, in which case the caller binds the default instead.
     */
    private fun bindTextTarget(pipeline: IrisRenderingPipeline): Boolean {
        if (textTargetBroken) return false
        // The three catches cover failed reflective lookups, runtime failures such as bad casts or
        // field access, and linkage errors from changed Iris classes; each one turns the lookup
        // off.
        val target = try {
            textTarget(pipeline)
        } catch (e: ReflectiveOperationException) {
            // Iris internals changed; stop trying.
            textTargetBroken = true
            null
        } catch (e: RuntimeException) {
            textTargetBroken = true
            null
        } catch (e: LinkageError) {
            textTargetBroken = true
            null
        } ?: return false
        target.bind()
        return true
    }

    /** The framebuffer writing to the text shader's target; null when there is none. Built once, then cached. */
    private fun textTarget(pipeline: IrisRenderingPipeline): GlFramebuffer? {
        // Compared by identity, so any other pipeline object empties the cache before the lookup.
        if (targetsOf !== pipeline) {
            targetsOf = pipeline
            textTargets.clear()
        }

        // A missing Iris pipeline for class_10799.field_56818, or a shader that is not an
        // ExtendedShader, means there is no target.
        val key = IrisPipelines.getPipeline(pipeline, class_10799.field_56818) ?: return null
        val shader = pipeline.shaderMap.getShader(key) as? ExtendedShader ?: return null
        // pipeline.isBeforeTranslucent picks which shader field to read; the texture id of its
        // color attachment 0 becomes the cache key.
        val mask = (if (pipeline.isBeforeTranslucent) beforeTranslucentField else afterTranslucentField)
            .get(shader) as? GlFramebuffer ?: return null
        val color = mask.getColorAttachment(0)

        return if (color in textTargets) {
            textTargets[color]
        } else {
            // renderTargetsField is read only on a cache miss, so this reflective access happens
            // once per color per pipeline.
            val made = writingTo(renderTargetsField.get(pipeline) as RenderTargets, color)
            textTargets[color] = made
            made
        }
    }

    /** A framebuffer writing to the target whose main or alt texture is `color`; null if none is. */
    private fun writingTo(targets: RenderTargets, color: Int): GlFramebuffer? {
        // Main is tested before alt at each index, and null entries are skipped. For example, if
        // color is target 2's alt texture, targets 0 and 1 miss and the result writes to target
        // 2's alt texture alone.
        for (i in 0 until targets.renderTargetCount) {
            val target = targets[i] ?: continue

            if (target.mainTexture == color) return targets.createFramebufferWritingToMain(intArrayOf(i))
            if (target.altTexture == color) return targets.createFramebufferWritingToAlt(intArrayOf(i))
        }
        return null
    }

    /**
     * The pipeline the cache was built for; null until the first lookup.
     */
    private var targetsOf: IrisRenderingPipeline? = null

    /** The framebuffer currently bound to `target`. */
    private fun boundFramebuffer(target: Int): Int = GlStateManager.getFrameBuffer(target)
}
