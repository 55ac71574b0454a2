/*
 * Compiles nameplate material shaders into render pipelines, registers them in the game's pipeline
 * caches, and turns per-instance draw data from a NameplateDrawList into custom geometry
 * submissions. Each compiled effect is a Program that holds a color pipeline and an optional
 * depth-only prepass pipeline, along with growable pools of RenderTypes and Slots that are handed
 * out per draw and rewound by endFrame. The public submit calls prepare, which picks the Program,
 * reserves the next type and slot, and uploads the instance's uniform words into a shared set of
 * GPU buffers. The private submit then fills that slot with quads and hands it to the collector.
 * At render time bind finds the slot by its RenderType name and sets the material block, fog and
 * samplers, so each frame runs submit for every instance, then rendering, then endFrame.
 */
package org.melmevik.polyplus.client.nameplate.material

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.ShaderSource
import com.mojang.renderpearl.api.pipeline.ShaderType
import com.mojang.renderpearl.api.pipeline.UniformType
import com.mojang.renderpearl.api.textures.FilterMode
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline
import com.mojang.renderpearl.frontend.FrontendRenderPipeline

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import java.util.concurrent.Executor

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.OrderedSubmitNodeCollector
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.ShaderManager
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.fog.FogRenderer
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.resources.Identifier

import org.joml.Matrix4f
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.cosmetics.render.PooledGeometry
import org.melmevik.polyplus.client.nameplate.engine.NameplateAtlas
import org.melmevik.polyplus.client.nameplate.engine.NameplateVanillaTextures
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawList
import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor
import org.melmevik.polyplus.mixin.client.nameplate.NameplatePipelineCacheAccessor
import org.melmevik.polyplus.mixin.client.nameplate.NameplatePipelineCacheMapAccessor

/**
 * Singleton that holds all material state; its maps, counters and staging buffer are shared by
 * every method, and nothing here synchronises access to them.
 */
object NameplateMaterialBackend : NameplatePackTarget {
    /**
     * Namespace of every identifier created here; compile's ShaderSource also uses it to tell
     * effect shaders apart from shaders read from resources.
     */
    private const val NAMESPACE = "polyplus"

    /** Id of the GLSL uniform block in every authored shader. */
    private const val MATERIAL_BLOCK = "NameplateMaterial"
    /**
     * Prefix of every RenderType name made by next; bind returns at once for names without it, so
     * other render types pass through untouched.
     */
    private const val TYPE_PREFIX = "polyplus_nameplate_material_"

    /** Path segment for anonymous bundle textures (see [texture]). */
    private const val BUNDLE_PATH = "nameplate/bundle/"

    /** Per-material-instance draws one frame may carry. */
    private const val MAX_DRAWS = 1024

    /** The lightmap sampler lives in Sampler2. */
    private const val LIGHTMAP = "Sampler2"
    /**
     * Uniform that bind overrides with the no-fog buffer when packs turn fog off.
     */
    private const val FOG = "Fog"

    /** One compiled effect: its color pipeline and an optional depth prepass. */
    class Program(
        val shader: NameplateShader,
        val color: RenderPipeline,
        /** Null when the shader asks no prepass. */
        val depth: RenderPipeline?,
    ) {
        /**
         * Set once compile succeeds and cleared by release; prepare passes it to ensure so the
         * pipeline can be re-inserted if a cache dropped it.
         */
        var compiledColor: CompiledRenderPipeline? = null
        var compiledDepth: CompiledRenderPipeline? = null

        /** Grown on first use; reused after [endFrame] so steady play allocates nothing. */
        val colorTypes = ArrayList<RenderType>()
        val depthTypes = ArrayList<RenderType>()

        /** Same indices as the RenderTypes above - where each one's draw is parked. */
        val colorSlots = ArrayList<Slot>()
        /**
         * Filled only when the program has a depth pipeline, because prepare rejects depth draws
         * otherwise.
         */
        val depthSlots = ArrayList<Slot>()

        /** Prefixes of the type lists used this frame. */
        var colorUsed = 0
        /**
         * While both counters are zero the program is not in active; next relies on this to add it
         * exactly once per frame.
         */
        var depthUsed = 0

        /**
         * Set by loadTextures the first time prepare sees this program; nothing in this object
         * clears it.
         */
        var texturesLoaded = false
    }

    /** A bundle-uploaded texture and the identifier it is registered under. */
    class Texture(
        val id: Identifier,
        val texture: DynamicTexture,
    )

    /** One draw's geometry, captured in layout units. */
    class Slot(val name: String) : PooledGeometry, NameplateQuadSink {
        /**
         * Filled by prepare and read by bind; while it is null, bind skips the slot.
         */
        var program: Program? = null
        /**
         * Supplies the bundle textures that bind uses for sampler kind 0.
         */
        var programs: NameplatePrograms? = null
        /**
         * Slice of the shared uniform buffers that holds this instance's material words; it is
         * valid only until endFrame rewinds those buffers.
         */
        var uniforms: GpuBufferSlice? = null

        /** Interleaved `x0,y0,x1,y1,u0,v0,u1,v1` in layout units. */
        var quads = FloatArray(4 * 8)
        /**
         * Number of stored quads; it is reset before each emit, so quads left from a previous draw
         * are never replayed.
         */
        var count = 0
        var z = 0f
        /**
         * Packed ARGB vertex color; -1 is opaque white.
         */
        var color = -1
        var light = 0

        override fun quad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float) {
            // Doubles the array when the next quad would not fit. With the initial 32 floats (four
            // quads), the fifth quad needs 40 floats, so the array grows to 64.
            if ((count + 1) * 8 > quads.size) quads = quads.copyOf(quads.size * 2)
            val q = count * 8
            quads[q] = x0; quads[q + 1] = y0; quads[q + 2] = x1; quads[q + 3] = y1
            quads[q + 4] = u0; quads[q + 5] = v0; quads[q + 6] = u1; quads[q + 7] = v1
            count++
        }

        /**
         * Called by the collector with the submission's pose; replays every stored quad through
         * vertexQuad, using the pose matrix and the slot's shared z, color and light.
         */
        override fun render(pose: PoseStack.Pose, buffer: VertexConsumer) = render(pose.pose(), buffer)

        fun render(m: Matrix4f, buffer: VertexConsumer) {
            for (k in 0 until count) {
                val q = k * 8
                vertexQuad(buffer, m, quads[q], quads[q + 1], quads[q + 2], quads[q + 3],
                    quads[q + 4], quads[q + 5], quads[q + 6], quads[q + 7], z, color, light)
            }
        }
    }

    /**
     * Maps each RenderType name made by next to its slot; this is bind's only way back from a
     * render type to its draw data. Entries stay until release removes its program's slots.
     */
    private val slots = HashMap<String, Slot>()
    /**
     * Programs with at least one slot in use this frame, so endFrame clears only those.
     */
    private val active = ArrayList<Program>()

    /** Atlas sprite rects by reference, resolved once. */
    private val atlasRects = HashMap<String, FloatArray?>()
    /**
     * Shader include sources, loaded lazily by includes() and closed and dropped by reload.
     */
    private var includes: Map<Identifier, ShaderSource.CachedIncludeSource>? = null

    /** Gives each bundle texture a unique identifier. */
    private var textureSerial = 0

    /** Gives each compiled effect a unique pipeline location. */
    private var pipelineSerial = 0

    /**
     * Minimum byte size of each uniform buffer; a single block larger than this gets a buffer of
     * its own size.
     */
    private const val UNIFORM_CHUNK = 64 * 1024
    /**
     * Kept across frames and reused; endFrame only rewinds the cursor below.
     */
    private val uniformBuffers = ArrayList<GpuBuffer>()
    /**
     * Index of the buffer being filled; when it equals the list size, upload creates a new buffer.
     */
    private var uniformBuffer = 0
    /**
     * Byte offset just past the last block written into the current buffer.
     */
    private var uniformOffset = 0L

    /** Reused staging for [upload]. */
    private var staging: ByteBuffer = MemoryUtil.memAlloc(4 * 1024).order(ByteOrder.nativeOrder())

    /** Cached type for [additiveImages]: the nameplate atlas, blended additively. */
    private var additive: RenderType? = null
    /**
     * Kept so that ensure can re-insert the pipeline each use and reload can discard it.
     */
    private var additivePipeline: RenderPipeline? = null
    private var additiveCompiled: CompiledRenderPipeline? = null
    /**
     * Set when building the additive type threw; plain text rendering is then returned until
     * reload clears the flag.
     */
    private var additiveFailed = false

    /**
     * Shared by both pipelines. The prepass writes depth with this test, and the color pass tests
     * with it but never writes, so a color fragment at its own prepass depth still passes.
     */
    private val DEPTH_TEST = CompareOp.GREATER_THAN_OR_EQUAL

    /** The slot [prepare] filled last, taken by the next draw submission. */
    private var lastSlot: Slot? = null

    /**
     * OpenGL backend pipelines compiled here; owns answers from this set, and close removes
     * entries from it.
     */
    private val owned = NameplateOwnedPipelines()
    var dialect = 0
        private set

    /** The nameplate atlas type drawn with additive blending. */
    val additiveImages: RenderType get() {
        // A cached type is still passed through ensure, so its pipeline is re-inserted if a
        // pipeline cache was replaced after it was built.
        additive?.let {
            ensure(additivePipeline, additiveCompiled)
            return it
        }
        // Once building the additive type failed, plain text rendering is used instead.
        if (additiveFailed) return fallbackImages()
        // Takes the next serial for its location, so a rebuild after reload never reuses an
        // earlier location.
        try {
            val pipeline = RenderPipeline
                .builder(RenderPipelines.WORLD_TEXT_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath(NAMESPACE, "pipeline/nameplate_additive_images_${pipelineSerial++}"))
                .withColorTargetState(ColorTargetState(BlendFunction.LIGHTNING))
                .build()
            // A null shader makes compile read every stage from resources; a failed compile throws
            // from check and lands in the catch below.
            val compiled = compile(pipeline, null)
            insert(pipeline, compiled)
            additivePipeline = pipeline
            additiveCompiled = compiled
            // The type samples the nameplate atlas as Sampler0 and uses the lightmap.
            return RenderType.create(
                "polyplus_nameplate_additive_images",
                RenderSetup.builder(pipeline).withTexture("Sampler0", NameplateAtlas.ID).useLightmap().createRenderSetup(),
            ).also { additive = it }
        } catch (_: RuntimeException) {
            // Only RuntimeException is caught; the failure stays recorded until reload.
            additiveFailed = true
            return fallbackImages()
        }
    }

    private fun fallbackImages(): RenderType = RenderTypes.text(NameplateAtlas.ID)

    /** Builds and compiles one effect. */
    fun compile(shader: NameplateShader): Any {
        // Identifier paths must be lower case, so the key is lowered first.
        val key = shader.key.lowercase()
        // The serial makes every location unique, even for the same key: key "Glow" compiled twice
        // gives nameplate/glow_0 and then nameplate/glow_1, provided no other serial was drawn in
        // between.
        val base = "nameplate/${key}_${pipelineSerial++}"
        val color = pipeline(shader, base, depthOnly = false)
        val depth = if (shader.depthPrepass) pipeline(shader, "${base}_depth", depthOnly = true) else null
        val program = Program(shader, color, depth)
        // Each compiled pipeline is stored on the program before it is inserted, so the catch can
        // find and discard whatever was already created.
        try {
            val compiledColor = compile(color, shader)
            program.compiledColor = compiledColor
            insert(color, compiledColor)
            if (depth != null) {
                val compiledDepth = compile(depth, shader)
                program.compiledDepth = compiledDepth
                insert(depth, compiledDepth)
            }
        } catch (failure: Throwable) {
            // Removes any partial result from both caches and closes it, then rethrows so the
            // caller sees the original failure.
            discard(color, program.compiledColor)
            discard(depth, program.compiledDepth)
            throw failure
        }
        // Returned as Any so callers hold it opaquely; release and prepare cast it back to
        // Program.
        return program
    }

    /** [depthOnly] pipelines write depth and no color. */
    private fun pipeline(shader: NameplateShader, path: String, depthOnly: Boolean): RenderPipeline {
        // Both stages share one identifier; compile's ShaderSource returns vertex or fragment text
        // depending on the requested type.
        val shaderId = Identifier.fromNamespaceAndPath(NAMESPACE, path)
        // Binds the lightmap sampler first, then each declared sampler by name, then the material
        // uniform block that bind fills per draw.
        val layout = BindGroupLayout.builder()
            .withUniform(LIGHTMAP, UniformType.COMBINED_IMAGE_SAMPLER)
        for (sampler in shader.samplers) layout.withUniform(sampler.name, UniformType.COMBINED_IMAGE_SAMPLER)
        layout.withUniform(MATERIAL_BLOCK, UniformType.UNIFORM_BUFFER)

        // The particle vertex format carries position, uv, color and light, which is exactly what
        // vertexQuad writes; culling is off, so quads show from both sides.
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(NAMESPACE, "pipeline/$path"))
            .withVertexShader(shaderId)
            .withFragmentShader(shaderId)
            .withBindGroupLayout(layout.build())
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .apply {
                // The prepass lays down depth, and the later color pass of the same instance then
                // tests against it.
                if (depthOnly) {
                    // Depth writes on, color writes masked off.
                    withDepthStencilState(DepthStencilState(DEPTH_TEST, true))
                    withColorTargetState(ColorTargetState(Optional.empty(), ColorTargetState.DEFAULT.format(), 0))
                } else {
                    withDepthStencilState(DepthStencilState(DEPTH_TEST, false))
                    // Additive shaders blend with LIGHTNING and all others blend as translucent;
                    // the color pass never writes depth.
                    withColorTargetState(ColorTargetState(if (shader.additive) BlendFunction.LIGHTNING else BlendFunction.TRANSLUCENT))
                }
            }
            .build()
    }

    /** Set once a pipeline compiles on a backend other than OpenGL; [resolve] then reports false. */
    private var foreignBackend = false

    /**
     * Compiles synchronously on the calling thread and checks the result; shader is null only for
     * the additive pipeline.
     */
    private fun compile(pipeline: RenderPipeline, shader: NameplateShader?): CompiledRenderPipeline {
        val source = object : ShaderSource {
            override fun getShader(id: Identifier, type: ShaderType): String? {
                // Our own shaders come from the effect; everything else is read from the resources.
                if (shader != null && id.namespace == NAMESPACE) {
                    // For any id in this namespace, the effect's own text answers for the
                    // requested stage.
                    return if (type == ShaderType.VERTEX) shader.vertex else shader.fragment
                }
                // Other ids are mapped to a resource file through the shader type's converter; a
                // missing resource yields null.
                return Minecraft.getInstance().resourceManager.getResource(type.idConverter().idToFile(id))
                    .orElse(null)?.openAsReader()?.use { it.readText() }
            }

            override fun getInclude(id: Identifier): ShaderSource.CachedIncludeSource? = this@NameplateMaterialBackend.includes()[id]
            override fun close() {}
        }
        // With the DIRECT executor the compile work has already run on this thread by the time
        // join returns.
        val compiled = RenderSystem.getDevice().compilePipeline(pipeline, source, DIRECT).join().finishCompile()
        // A null or already closed result throws IllegalStateException.
        check(compiled != null && !compiled.isClosed) { "Nameplate effect pipeline ${pipeline.location} did not compile" }

        // Only OpenGL pipelines are tracked as owned; any other backend disables resolve().
        val handle = backendOf(compiled)
        // Once set, foreignBackend is never cleared in this object.
        if (handle is GlRenderPipeline) owned.add(handle) else foreignBackend = true
        return compiled
    }

    /**
     * Yields null for null input or for anything that is not a FrontendRenderPipeline.
     */
    private fun backendOf(compiled: CompiledRenderPipeline?): Any? = (compiled as? FrontendRenderPipeline)?.backendRenderPipeline()

    /** Runs compilation work on the calling thread. */
    private val DIRECT: Executor = Executor { it.run() }

    /**
     * The first call lists every include from the current resource manager; the result is cached
     * until reload.
     */
    fun includes(): Map<Identifier, ShaderSource.CachedIncludeSource> =
        includes ?: ShaderManager.listAllIncludes(Minecraft.getInstance().resourceManager).also { includes = it }

    /** Puts a pipeline back into the cache when it is missing there. */
    private fun ensure(pipeline: RenderPipeline?, compiled: CompiledRenderPipeline?) {
        pipeline ?: return
        compiled ?: return
        // Inserts only when the device reports no compiled pipeline for it, so calling this on
        // every draw adds nothing once the pipeline is present.
        if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) insert(pipeline, compiled)
    }

    /** Inserts into every pipeline cache that exists. */
    private fun insert(pipeline: RenderPipeline, compiled: CompiledRenderPipeline) {
        val current = NameplatePipelineCacheAccessor.`polyplus$current`()
        val fallback = NameplatePipelineCacheAccessor.`polyplus$fallback`()
        // With neither cache present the effect could not be found at draw time, so this throws
        // instead.
        check(current != null || fallback != null) { "No pipeline cache to hold nameplate effects" }
        current?.insert(pipeline, compiled)
        fallback?.insert(pipeline, compiled)
    }

    /**
     * Removes the pipeline from both caches and closes each distinct compiled instance found
     * there, plus the given one.
     */
    private fun discard(pipeline: RenderPipeline?, compiled: CompiledRenderPipeline?) {
        if (pipeline != null) {
            val current = (NameplatePipelineCacheAccessor.`polyplus$current`() as NameplatePipelineCacheMapAccessor?)
                ?.`polyplus$cache`()?.remove(pipeline) as CompiledRenderPipeline?
            val fallback = (NameplatePipelineCacheAccessor.`polyplus$fallback`() as NameplatePipelineCacheMapAccessor?)
                ?.`polyplus$cache`()?.remove(pipeline) as CompiledRenderPipeline?
            if (current !== compiled) close(current)
            // The identity checks stop an instance from being closed twice when both caches held
            // it or when it is compiled itself, which is closed below.
            if (fallback !== compiled && fallback !== current) close(fallback)
        }
        close(compiled)
    }

    private fun close(compiled: CompiledRenderPipeline?) {
        // Forgets the backend handle first, so owns stops matching it.
        owned.remove(backendOf(compiled))
        // Only open instances are closed, so discarding the same pipeline again does not close it
        // twice.
        if (compiled != null && !compiled.isClosed) compiled.close()
    }

    /**
     * Frees one Program: its slot-map entries, its type and slot pools, its active entry and both
     * compiled pipelines. Afterwards ensure does nothing for it, because both compiled fields are
     * null.
     */
    fun release(program: Any) {
        // Anything not returned by compile throws ClassCastException here.
        val p = program as Program
        for (s in p.colorSlots) slots.remove(s.name)
        for (s in p.depthSlots) slots.remove(s.name)
        p.colorTypes.clear(); p.depthTypes.clear()
        p.colorSlots.clear(); p.depthSlots.clear()
        active.remove(p)
        discard(p.color, p.compiledColor)
        discard(p.depth, p.compiledDepth)
        p.compiledColor = null
        p.compiledDepth = null
    }

    /**
     * Stays true until a compile has produced a pipeline that is not backed by OpenGL.
     */
    override fun resolve(): Boolean = !foreignBackend

    override fun owns(pipeline: Any): Boolean = owned.contains(pipeline)

    /**
     * Converts tightly packed RGBA bytes into a NativeImage, uploads it and registers it under a
     * fresh identifier; rgba must hold at least width*height*4 bytes, row by row.
     */
    fun texture(label: String, width: Int, height: Int, rgba: ByteArray): Any {
        val native = NativeImage(width, height, false)
        var at = 0
        for (y in 0 until height) for (x in 0 until width) {
            // Packs bytes as A, R, G, B from high to low: the bytes 11 22 33 44 (R, G, B, A)
            // become 0x44112233.
            native.setPixel(x, y,
                (rgba[at + 3].toInt() and 0xFF shl 24) or (rgba[at].toInt() and 0xFF shl 16) or
                    (rgba[at + 1].toInt() and 0xFF shl 8) or (rgba[at + 2].toInt() and 0xFF))
            at += 4
        }
        val dynamic = DynamicTexture({ label }, native)
        dynamic.upload()
        // The serial only grows, so a released id is never handed out again.
        val id = Identifier.fromNamespaceAndPath(NAMESPACE, "$BUNDLE_PATH${textureSerial++}")
        Minecraft.getInstance().textureManager.register(id, dynamic)
        return Texture(id, dynamic)
    }

    fun releaseTexture(texture: Any) {
        Minecraft.getInstance().textureManager.release((texture as Texture).id)
    }

    /**
     * Copies x, y, width and height in pixels into out[0..3] and returns true. Because getOrPut
     * treats a stored null as absent, unknown sprites are looked up again on every call, while
     * hits stay cached until reload.
     */
    fun atlasRect(name: String, out: FloatArray): Boolean =
        atlasRects.getOrPut(name) { sprite(name) }?.let {
            System.arraycopy(it, 0, out, 0, 4)
            true
        } ?: false

    /** Pixel rect of a block-atlas sprite, with the atlas size derived from the sprite's own size. */
    private fun sprite(name: String): FloatArray? {
        // A name without a colon defaults to the minecraft namespace: "stone" becomes
        // minecraft:stone.
        val colon = name.indexOf(':')
        val namespace = if (colon < 0) "minecraft" else name.substring(0, colon)
        val path = if (colon < 0) name else name.substring(colon + 1)
        // Returns null when the block atlas is missing or is not a TextureAtlas.
        val atlas = Minecraft.getInstance().textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS) as? TextureAtlas
            ?: return null
        val sprite = atlas.getSprite(Identifier.fromNamespaceAndPath(namespace, path))
        val contents = sprite.contents()
        // Unknown sprites resolve to the missing texture; report them as absent.
        if (contents.name() == MissingTextureAtlasSprite.getLocation()) return null
        val width = contents.width()
        val height = contents.height()
        // The pixel origin is u0 times the atlas width, and the atlas width is the sprite width
        // divided by its UV span. A 16-pixel sprite with u0 0.25 and u1 0.2578125 gives an atlas
        // width of 2048 and x 512.
        return floatArrayOf(
            Math.round(sprite.u0 * width / (sprite.u1 - sprite.u0)).toFloat(),
            Math.round(sprite.v0 * height / (sprite.v1 - sprite.v0)).toFloat(),
            width.toFloat(), height.toFloat(),
        )
    }

    /**
     * Drops resource-bound caches (atlas rects, include sources and the additive type) so that the
     * next use rebuilds them; compiled effect programs are left alone.
     */
    fun reload() {
        atlasRects.clear()
        // Closes each include with its failure ignored, so one bad close does not stop the others.
        includes?.values?.forEach { runCatching { it.close() } }
        includes = null
        additive = null
        additiveFailed = false
        // Discards before clearing the fields, because discard needs both values to find and close
        // the pipeline.
        discard(additivePipeline, additiveCompiled)
        additivePipeline = null
        additiveCompiled = null
    }

    /**
     * Vendor and backend names come straight from the current device's info.
     */
    fun vendor(): String = RenderSystem.getDevice().deviceInfo.vendorName()

    fun api(): String = RenderSystem.getDevice().deviceInfo.backendName()

    /** Clears this frame's slots and rewinds the uniform buffers. */
    fun endFrame() {
        // Clears only the used prefix of each pool; the types and slots themselves stay for reuse
        // next frame.
        for (program in active) {
            for (i in 0 until program.colorUsed) clear(program.colorSlots[i])
            for (i in 0 until program.depthUsed) clear(program.depthSlots[i])
            program.colorUsed = 0
            program.depthUsed = 0
        }
        active.clear()
        // Rewinds to the first buffer at offset 0, so the next frame's uploads overwrite this
        // frame's blocks.
        uniformBuffer = 0
        uniformOffset = 0
    }

    /**
     * With program and uniforms null, bind skips this slot until prepare fills it again.
     */
    private fun clear(slot: Slot) {
        slot.program = null
        slot.programs = null
        slot.uniforms = null
        slot.count = 0
    }

    /**
     * Static so that callers outside Kotlin can reach it; it takes a RenderType name and the pass
     * about to draw that type.
     */
    @JvmStatic
    fun bind(name: String, pass: RenderPass) {
        // Each early return leaves the pass unchanged: for foreign names, for released slots and
        // for slots not prepared this frame.
        if (!name.startsWith(TYPE_PREFIX)) return
        val slot = slots[name] ?: return
        val program = slot.program ?: return
        val uniforms = slot.uniforms ?: return

        // Binds this instance's own block, so instances that share a pipeline still get their own
        // material values.
        pass.setUniform(MATERIAL_BLOCK, uniforms)
        // Packs may turn fog off; bind the no-fog buffer then.
        if (NameplateShaderPacks.fogOff()) {
            pass.setUniform(FOG, (Minecraft.getInstance().gameRenderer as GameRendererAccessor)
                .`polyplus$fogRenderer`().getBuffer(FogRenderer.FogMode.NONE))
        }

        val textures = Minecraft.getInstance().textureManager
        // Every material sampler uses nearest filtering with repeat wrapping.
        val sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)
        for (descriptor in program.shader.samplers) {
            // Sampler kinds: 0 bundle texture, 1 vanilla texture, 2 block atlas.
            val texture = when (descriptor.kind) {
                // Takes the index-th texture of the instance's program set; a missing or
                // non-Texture value is skipped by the continue below.
                0 -> (slot.programs?.texture(descriptor.index) as? Texture)?.id
                1 -> NameplateVanillaTextures.location(descriptor.texture)
                2 -> TextureAtlas.LOCATION_BLOCKS
                else -> null
            } ?: continue
            // Looks the texture up by identifier and binds its view under the sampler's declared
            // name.
            pass.setUniform(descriptor.name, textures.getTexture(texture).textureView, sampler)
        }
    }

    /** Takes the next free type and slot of this frame, creating them when needed; returns its index. */
    private fun next(program: Program, depthOnly: Boolean): Int {
        val types = if (depthOnly) program.depthTypes else program.colorTypes
        val used = if (depthOnly) program.depthUsed else program.colorUsed
        // Checked before either counter is bumped, so the program joins active exactly once per
        // frame, on its first draw of either kind.
        if (program.colorUsed == 0 && program.depthUsed == 0) active.add(program)
        // When every pooled type is in use, a new type and slot pair is created; otherwise the
        // pair at index used is reused.
        if (used == types.size) {
            val pipeline = (if (depthOnly) program.depth else program.color) ?: program.color
            // For a color pipeline at pipeline/nameplate/glow_3 with no types yet, this gives
            // polyplus_nameplate_material_pipeline_nameplate_glow_3_0; depth names contain
            // glow_3_depth, so color and depth names never collide.
            val name = "$TYPE_PREFIX${pipeline.location.path.replace('/', '_')}_$used"
            // The type binds no textures of its own; bind supplies the samplers per draw.
            types.add(RenderType.create(name, RenderSetup.builder(pipeline).useLightmap().createRenderSetup()))
            val slot = Slot(name)
            (if (depthOnly) program.depthSlots else program.colorSlots).add(slot)
            // Registered by name so that bind can find this slot.
            slots[name] = slot
        }
        if (depthOnly) program.depthUsed++ else program.colorUsed++
        return used
    }

    private fun loadTextures(program: Program) {
        program.texturesLoaded = true
        val textures = Minecraft.getInstance().textureManager
        // Fetches vanilla textures and the block atlas through the texture manager before any draw
        // binds them; kind 0 textures were already registered by texture.
        for (descriptor in program.shader.samplers) when (descriptor.kind) {
            1 -> textures.getTexture(NameplateVanillaTextures.location(descriptor.texture))
            2 -> textures.getTexture(TextureAtlas.LOCATION_BLOCKS)
            else -> {}
        }
    }

    /** Reserves a slot for one instance and uploads its uniforms - returns the type, or null to skip. */
    private fun prepare(list: NameplateDrawList, index: Int, depthOnly: Boolean): RenderType? {
        // Word 0 of the instance selects the program; a missing program set or a non-Program
        // result skips the draw.
        val programs = list.materialPrograms[index] ?: return null
        val program = programs.program(list.materialWord(index, 0)) as? Program ?: return null
        if (depthOnly && program.depth == null) return null
        // Re-inserts the pipeline if a cache lost it since the last draw.
        if (depthOnly) ensure(program.depth, program.compiledDepth) else ensure(program.color, program.compiledColor)
        if (!program.texturesLoaded) loadTextures(program)

        val used = if (depthOnly) program.depthUsed else program.colorUsed
        // Once MAX_DRAWS slots of this kind are in use, further draws are dropped for the rest of
        // the frame.
        if (used >= MAX_DRAWS) return null

        val at = next(program, depthOnly)
        val type = if (depthOnly) program.depthTypes[at] else program.colorTypes[at]
        val slot = if (depthOnly) program.depthSlots[at] else program.colorSlots[at]
        slot.program = program
        slot.programs = programs
        // Words 10 and 11 of the instance give the start in materialWords and the number of 32-bit
        // words to upload.
        slot.uniforms = upload(list.materialWords, list.materialWord(index, 10), list.materialWord(index, 11))
        // Handed to the private submit, which must run before the next prepare, because that
        // prepare overwrites lastSlot.
        lastSlot = slot
        return type
    }

    /** Shared by the color pass and its depth prepass - each submission keeps its own block. */
    private fun upload(words: IntArray, at: Int, count: Int): GpuBufferSlice {
        val device = RenderSystem.getDevice()
        // Each word takes four bytes, so a count of 12 uploads 48 bytes.
        val bytes = count * 4
        // Block offsets follow the device's minimum uniform offset alignment, but never less than
        // 16 bytes.
        val align = Math.max(device.deviceInfo.limits().minUniformOffsetAlignment(), 16).toLong()
        // Staging grows to at least double its capacity, and the old native block is freed first.
        if (staging.capacity() < bytes) {
            MemoryUtil.memFree(staging)
            staging = MemoryUtil.memAlloc(Math.max(bytes, staging.capacity() * 2)).order(ByteOrder.nativeOrder())
        }
        // After the clear, the puts and the flip, the buffer spans exactly from 0 to bytes.
        staging.clear()
        for (i in 0 until count) staging.putInt(words[at + i])
        staging.flip()

        // Rounds the offset up to the alignment: 40 with an alignment of 256 becomes 256, and 0
        // stays 0.
        var offset = (uniformOffset + align - 1) / align * align
        // When the block does not fit in the current buffer, upload moves to the next one at
        // offset 0.
        if (uniformBuffer < uniformBuffers.size && offset + bytes > uniformBuffers[uniformBuffer].size()) {
            uniformBuffer++
            offset = 0L
        }
        // Creates a buffer when none remains; the block always fits, since the size is the larger
        // of UNIFORM_CHUNK and bytes.
        if (uniformBuffer == uniformBuffers.size) {
            uniformBuffers.add(device.createBuffer({ "PolyPlus nameplate effects" }, 136, Math.max(UNIFORM_CHUNK, bytes)))
            offset = 0L
        }
        val slice = uniformBuffers[uniformBuffer].slice(offset, bytes)
        device.createCommandEncoder().writeToBuffer(slice, staging)
        // The next block starts right after this one, before its own alignment.
        uniformOffset = offset + bytes
        return slice
    }

    /** Submits one material instance: a depth prepass at [depthOrder] when fully opaque, then the color pass at [order]. */
    fun submit(
        collector: SubmitNodeCollector,
        order: Int,
        depthOrder: Int,
        pose: PoseStack,
        list: NameplateDrawList,
        index: Int,
        x: Float,
        y: Float,
        z: Float,
        light: Int,
        alpha: Float,
    ) = passes(list, index, alpha) { type, depthOnly, alpha255 ->
        submit(collector.order(if (depthOnly) depthOrder else order), pose, type, list, index, x, y, z, light, alpha255)
    }

    /** Draws one material instance into [buffers] under [pose]: a depth prepass when fully opaque, then the color pass. */
    fun submit(
        buffers: MultiBufferSource,
        pose: Matrix4f,
        list: NameplateDrawList,
        index: Int,
        x: Float,
        y: Float,
        z: Float,
        light: Int,
        alpha: Float,
    ) = passes(list, index, alpha) { type, _, alpha255 ->
        filled(list, index, x, y, z, light, alpha255)?.render(pose, buffers.getBuffer(type))
    }

    /** Runs [pass] with the render type of each pass an instance takes: the depth prepass when one is due, then the color pass. */
    private inline fun passes(list: NameplateDrawList, index: Int, alpha: Float, pass: (type: RenderType, depthOnly: Boolean, alpha255: Int) -> Unit) {
        // Word 6 is the instance alpha from 0 to 255, scaled by the fade: 200 with alpha 0.5 gives
        // 100.5, which becomes 100.
        val alpha255 = (list.materialWord(index, 6) * alpha + 0.5f).toInt().coerceIn(0, 255)
        // Fully transparent draws return before any slot or uniform space is reserved.
        if (alpha255 == 0) return
        val shader = list.materialPrograms[index]?.shader(list.materialWord(index, 0)) ?: return

        // The prepass runs only for fully opaque instances whose shader asks for one.
        if (alpha255 == 255 && shader.depthPrepass) {
            prepare(list, index, depthOnly = true)?.let { pass(it, true, alpha255) }
        }
        // This prepare runs after the depth pass has consumed lastSlot, so each submission takes
        // its own slot and uniform block.
        val type = prepare(list, index, depthOnly = false) ?: return
        pass(type, false, alpha255)
    }

    private fun submit(
        collector: OrderedSubmitNodeCollector,
        pose: PoseStack,
        type: RenderType,
        list: NameplateDrawList,
        index: Int,
        x: Float,
        y: Float,
        z: Float,
        light: Int,
        alpha255: Int,
    ) {
        val slot = filled(list, index, x, y, z, light, alpha255) ?: return
        // Empty geometry is never submitted, though its slot and uniform space stay reserved until
        // endFrame.
        if (slot.count > 0) collector.submitCustomGeometry(pose, type, slot)
    }

    /** The slot [prepare] just filled, holding the instance's quads at [z] in its faded colour and [light]. */
    private fun filled(list: NameplateDrawList, index: Int, x: Float, y: Float, z: Float, light: Int, alpha255: Int): Slot? {
        // Takes the slot that prepare just filled; clearing lastSlot stops a later submit from
        // reusing it.
        val slot = lastSlot ?: return null
        lastSlot = null
        slot.count = 0
        slot.z = z
        slot.light = light
        // The fade folds into the vertex color, so one pipeline serves every alpha.
        slot.color = (alpha255 shl 24) or 0xFFFFFF
        // NameplateMaterialQuads writes the quads into the slot through its quad method.
        NameplateMaterialQuads.emit(list, index, x, y, slot)
        return slot
    }

    /** Emits one quad as four vertices. */
    private fun vertexQuad(
        b: VertexConsumer,
        m: Matrix4f,
        x0: Float, y0: Float, x1: Float, y1: Float,
        u0: Float, v0: Float, u1: Float, v1: Float,
        z: Float, color: Int, light: Int,
    ) {
        // Writes four consecutive vertices per quad for the QUADS topology, in the order (x0,y1),
        // (x1,y1), (x1,y0), (x0,y0).
        b.addVertex(m, x0, y1, z).setUv(u0, v1).setColor(color).setLight(light)
        b.addVertex(m, x1, y1, z).setUv(u1, v1).setColor(color).setLight(light)
        b.addVertex(m, x1, y0, z).setUv(u1, v0).setColor(color).setLight(light)
        b.addVertex(m, x0, y0, z).setUv(u0, v0).setColor(color).setLight(light)
    }
}
