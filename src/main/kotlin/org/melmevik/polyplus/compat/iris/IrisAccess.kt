package org.melmevik.polyplus.compat.iris

import com.mojang.blaze3d.systems.RenderSystem
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.pipeline.PipelineManager
import net.irisshaders.iris.pipeline.WorldRenderingPipeline
import net.irisshaders.iris.pipeline.programs.ShaderKey
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import org.melmevik.polyplus.compat.Reflect

/**
 * Iris internals reached reflectively, each resolved on first use.
 */
object IrisAccess {

    private val pipelinesField: Field by lazy {
        Reflect.declared(PipelineManager::class.java, "pipelinesPerDimension")
    }

    private val pipelineField: Field by lazy {
        Reflect.declared(PipelineManager::class.java, "pipeline")
    }

    private val buffersField: Field by lazy {
        Reflect.declared(IrisRenderingPipeline::class.java, "shaderStorageBufferHolder")
    }

    private val activeField: Field by lazy {
        Reflect.declared(ShaderStorageBufferHolder::class.java, "ACTIVE_BUFFERS").apply {
            // activeBuffers reads this field with a null receiver, which works only for a static
            // field.
            check(Modifier.isStatic(modifiers)) { "ACTIVE_BUFFERS is not static" }
        }
    }

    /**
     * The first static map field on RenderSystem whose name ends in "overrides", made accessible;
     * null when there is none.
     */
    private val overridesField: Field? by lazy {
        RenderSystem::class.java.declaredFields
            .firstOrNull { Modifier.isStatic(it.modifiers) && it.name.endsWith("overrides") && Map::class.java.isAssignableFrom(it.type) }
            ?.apply { isAccessible = true }
    }

    /** Resolves the pipeline-slot fields eagerly, so a missing target fails here rather than on first use. */
    fun resolvePipelineSlot() {
        // Reading each lazy property forces its lookup, so a missing field throws here.
        pipelinesField
        pipelineField
    }

    /** Resolves the buffer fields eagerly, for the same reason as [resolvePipelineSlot]. */
    fun resolveBufferGuard() {
        buffersField
        // Reading size forces the static read and the List cast, not just the field lookup.
        activeBuffers().size
    }

    /**
     * Field.get hands back the manager's own map, so changes made through it reach the manager.
     */
    fun pipelines(manager: PipelineManager): MutableMap<NamespacedId, WorldRenderingPipeline> =
        @Suppress("UNCHECKED_CAST") (pipelinesField.get(manager) as MutableMap<NamespacedId, WorldRenderingPipeline>)

    fun pipeline(manager: PipelineManager): WorldRenderingPipeline? =
        pipelineField.get(manager) as WorldRenderingPipeline?

    fun setPipeline(manager: PipelineManager, pipeline: WorldRenderingPipeline?) {
        pipelineField.set(manager, pipeline)
    }

    fun storageBuffers(pipeline: IrisRenderingPipeline): ShaderStorageBufferHolder? =
        buffersField.get(pipeline) as ShaderStorageBufferHolder?

    @Suppress("UNCHECKED_CAST")
    fun activeBuffers(): MutableList<ShaderStorageBuffer> =
        activeField.get(null) as MutableList<ShaderStorageBuffer>

    /**
     * Removes every overrides entry keyed by one of [pipeline]'s shader programs, closing the
     * vertex array of each compiled value the entry holds before removing it.
     *
     * @return the number of entries removed; 0 when the overrides field is missing or not a map.
     */
    fun evictOverrides(pipeline: IrisRenderingPipeline): Int {
        val overrides = overridesField?.get(null) as? Map<*, *> ?: return 0
        val shaders = pipeline.shaderMap
        // An identity set, so an entry matches only when its key is the same program object, not
        // merely an equal one.
        val programs = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        ShaderKey.values().forEach { programs.add(shaders.getShader(it)) }
        // Keys with no program give null; dropping it keeps null-keyed entries from being evicted.
        programs.remove(null)
        var evicted = 0
        for (byProgram in overrides.values) {
            // Values that are not maps are skipped rather than failing the whole pass.
            val map = byProgram as? MutableMap<*, *> ?: continue
            val entries = map.entries.iterator()
            while (entries.hasNext()) {
                val entry = entries.next()
                if (entry.key !in programs) continue
                @Suppress("UNCHECKED_CAST")
                (entry.value as? Map<Any, Any?>)?.values?.forEach { closeVertexArray(it) }
                // Removing through the iterator keeps the walk over map.entries valid.
                entries.remove()
                evicted++
            }
        }
        return evicted
    }

    /**
     * Closes a compiled pipeline's vertex array through its backend pipeline, both looked up by
     * method name. Returns without closing when there is no backend pipeline or its vertex array
     * is not [AutoCloseable].
     */
    private fun closeVertexArray(compiled: Any?) {
        if (compiled == null) return
        // getMethod finds only public methods; a missing one throws and ends the whole eviction.
        val backend = compiled.javaClass.getMethod("backendRenderPipeline").invoke(compiled) ?: return
        (backend.javaClass.getMethod("vertexArray").invoke(backend) as? AutoCloseable)?.close()
    }
}
