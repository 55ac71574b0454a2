/*
 * Turns a nameplate's shader set into GPU programs and textures, and hands them back later.
 * install gets each program through acquire, which keeps one program per shader key in shared and
 * counts its users. Textures are uploaded only if every shader succeeded. release lowers those
 * counts and frees a program when its count runs out. Keys that fail to compile stay in failed
 * until reload, which frees every shared program and asks the backend to reload. Backend calls
 * after setup are wrapped so a failure is logged rather than thrown.
 */
package org.melmevik.polyplus.client.nameplate.material

import org.apache.logging.log4j.LogManager
import org.melmevik.plusrenderer.NameplateAsset
import org.melmevik.polyplus.client.PolyPlusSentry
import io.sentry.SentryLevel

/**
 * Compiles nameplate effect shaders and uploads their textures through the game's material backend.
 * Programs are shared between nameplates by shader key and counted, so each is released once its
 * last user gives it back.
 */
object NameplateMaterials {
    private val LOGGER = LogManager.getLogger("PolyPlus/Nameplates")

    /** The dialect of a game with no material backend. */
    private const val NO_DIALECT = -1

    /** The material backend, or null when this game version can't run it. */
    @JvmStatic
    val backend: NameplateMaterialBackend? =
        try {
            // Naming the backend object here makes it load and link. A LinkageError, such as a
            // missing game class, leaves backend null instead of breaking the initialization of
            // this object.
            NameplateMaterialBackend
        } catch (e: LinkageError) {
            // the backend links against game classes that may be missing on this version
            LOGGER.error("Nameplate effects can't use the GPU on this game version", e)
            null
        }

    /**
     * The shading language the backend draws in, or [NO_DIALECT] when there is no backend, in which
     * case every nameplate draws on the CPU.
     */
    @JvmStatic
    val dialect: Int = backend?.dialect ?: NO_DIALECT

    /** The backend seen as a shader pack target. */
    @JvmStatic
    val packTarget: NameplatePackTarget? = backend as NameplatePackTarget?

    /** Compiled programs by shader key, with how many installed nameplates use each. */
    private val shared = HashMap<String, Shared>()

    /** Shader keys that failed to compile, so they aren't retried until a reload. */
    private val failed = HashSet<String>()

    /** Shader keys whose compile failure was already logged and reported. */
    private val reported = HashSet<String>()

    /**
     * refs starts at 1 in acquire, and release removes the entry once it drops to zero or below.
     */
    private class Shared(val program: Any) {
        var refs = 0
    }

    /**
     * The shaders a nameplate asks for in this runtime's dialect, or null when there is no backend
     * or the nameplate has none.
     */
    fun shaders(asset: NameplateAsset): NameplateShaderSet? {
        if (dialect == NO_DIALECT) return null
        return NameplateShaderSet.parse(dialect, asset.shadersJson(dialect))
    }

    /**
     * Compiles the shaders of this nameplate and uploads its textures. Each shader sits at the slot of
     * its material index.
     */
    fun install(name: String, asset: NameplateAsset, set: NameplateShaderSet?): NameplatePrograms {
        val backend = backend ?: return NameplatePrograms.NONE
        // A set with zero materials still counts as GPU: a non-null empty set gives gpu true with
        // empty arrays, while a null set gives gpu false.
        if (set == null || set.materialCount == 0) return NameplatePrograms(emptyArray(), emptyArray(), emptyArray(), set != null)

        val shaders = arrayOfNulls<NameplateShader>(set.materialCount)
        val programs = arrayOfNulls<Any>(set.materialCount)
        var ok = true
        for (shader in set.shaders) {
            // Slots are indexed by material, so each shader's material must be below
            // materialCount. The shader is recorded even when it is unsupported or fails to
            // compile.
            shaders[shader.material] = shader
            if (!shader.supported) {
                ok = false
                continue
            }
            val program = acquire(backend, name, shader)
            // A null program leaves its slot empty and marks the whole nameplate failed. The loop
            // goes on, so every shader is still recorded.
            if (program == null) ok = false
            programs[shader.material] = program
        }

        // textures are only uploaded when every shader compiled
        val textures = arrayOfNulls<Any>(if (ok) textureCount(asset) else 0)
        if (ok && !upload(backend, name, asset, textures)) ok = false

        // On any failure everything acquired is given back and the nameplate keeps only its shaders,
        // drawing on the CPU.
        val installed = NameplatePrograms(shaders, programs, textures, ok)
        // The programs acquired for shaders that did compile, and any textures uploaded before a
        // failure, sit in these same arrays, so this gives them all back.
        if (!ok) release(installed)
        // The failed result keeps the shaders but holds no programs or textures, so program and
        // texture answer null for every index.
        return if (ok) installed else NameplatePrograms(shaders, emptyArray(), emptyArray(), false)
    }

    /** Gives back what a nameplate drew with. */
    fun release(installed: NameplatePrograms) {
        val backend = backend ?: return
        for (i in installed.programs.indices) {
            // Slots are nulled as they are released, so releasing the same NameplatePrograms twice
            // frees nothing the second time.
            val program = installed.programs[i] ?: continue
            installed.programs[i] = null
            val key = installed.shaders[i]?.key ?: continue
            // After reload has emptied shared, a program held from before has no entry here, or an
            // entry holding a newer program, and is skipped.
            val entry = shared[key]?.takeIf { it.program === program } ?: continue
            // Example: two nameplates using key "a" give refs 2. The first release leaves 1; the
            // second reaches 0, removes the entry and frees the program.
            entry.refs--
            if (entry.refs <= 0) {
                shared.remove(key)
                safely("release a nameplate effect program") { backend.release(entry.program) }
            }
        }
        for (i in installed.textures.indices) {
            val texture = installed.textures[i] ?: continue
            installed.textures[i] = null
            safely("release a nameplate effect texture") { backend.releaseTexture(texture) }
        }
    }

    /**
     * Drops every shared program and lets the backend reload; nameplates compile their shaders again
     * when they are next installed.
     */
    fun reload() {
        // shaders that failed before get another chance after a reload
        failed.clear()

        val backend = backend ?: return
        if (shared.isNotEmpty()) {
            // Programs are freed whatever their counts. Nameplates still holding them keep those
            // handles, and release later skips them because their entries are gone or hold newer programs.
            for (entry in shared.values) safely("release a nameplate effect program") { backend.release(entry.program) }
            shared.clear()
        }
        safely("reload nameplate effects") { backend.reload() }
    }

    private fun acquire(backend: NameplateMaterialBackend, name: String, shader: NameplateShader): Any? {
        // A cached program is reused: its count goes up and nothing is compiled.
        shared[shader.key]?.let {
            it.refs++
            return it.program
        }
        // A key that failed since the last reload answers null at once, with no compile and no new
        // report.
        if (shader.key in failed) return null
        val program = try {
            backend.compile(shader)
        } catch (e: Exception) {
            failed.add(shader.key)
            compileFailed(backend, name, shader, e)
            return null
        } catch (e: LinkageError) {
            failed.add(shader.key)
            compileFailed(backend, name, shader, e)
            return null
        }
        shared[shader.key] = Shared(program).apply { refs = 1 }
        return program
    }

    /** How many textures the nameplate carries; none when that can't be read. */
    private fun textureCount(asset: NameplateAsset): Int = try {
        // A negative count from the asset is treated as zero.
        asset.textureCount().coerceAtLeast(0)
    } catch (_: RuntimeException) {
        0
    }

    private fun upload(backend: NameplateMaterialBackend, name: String, asset: NameplateAsset, out: Array<Any?>): Boolean {
        val size = IntArray(2)
        for (i in out.indices) {
            try {
                // The first call reports the size, the second fills the pixels.
                val bytes = asset.texture(i, size, null)
                // A texture with no bytes, or with a width or height that isn't positive, is
                // skipped. Its slot stays null and the upload doesn't fail.
                if (bytes <= 0 || size[0] <= 0 || size[1] <= 0) continue
                val rgba = ByteArray(bytes)
                asset.texture(i, size, rgba)
                // Each texture is named after the nameplate and its index, for example "crown/1"
                // for the second texture of nameplate crown.
                out[i] = backend.texture("$name/$i", size[0], size[1], rgba)
            } catch (e: RuntimeException) {
                LOGGER.warn("Nameplate {} texture {} could not be uploaded; its effects draw on the CPU", name, i, e)
                // One failing texture ends the loop. Textures already uploaded stay in out for the
                // caller to release.
                return false
            }
        }
        return true
    }

    /**
     * Logs a compile failure and reports it to Sentry, once per shader key, tagged with the GPU
     * vendor, the backend's API and the dialect.
     */
    private fun compileFailed(backend: NameplateMaterialBackend, name: String, shader: NameplateShader, e: Throwable) {
        // reported is never cleared, not even by reload, so a key that fails again after a reload
        // is logged and reported only the first time.
        if (!reported.add(shader.key)) return
        LOGGER.warn("Nameplate {} effect {} did not compile; it draws on the CPU instead", name, shader.material, e)
        // a backend that can't name its GPU is still reported
        val vendor = runCatching { backend.vendor() }.getOrDefault("unknown")
        val api = runCatching { backend.api() }.getOrDefault("unknown")
        try {
            // No report is sent when there is no active hub. A RuntimeException while reporting is
            // only logged at debug level.
            PolyPlusSentry.activeHub()?.captureMessage("Nameplate effect shader did not compile: ${e.javaClass.name}: ${e.message}", SentryLevel.WARNING) { scope ->
                scope.setTag("gpu_vendor", vendor)
                scope.setTag("gpu_backend", api)
                scope.setTag("nameplate_dialect", dialect.toString())
            }
        } catch (ignored: RuntimeException) {
            LOGGER.debug("Could not report to Sentry", ignored)
        }
    }

    /** Runs a backend call, logging instead of throwing when it fails. */
    private inline fun safely(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            LOGGER.warn("Could not {}", what, e)
        }
    }
}
