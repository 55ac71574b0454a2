// Stand-in for Iris's shader transformer (an outside mod, not served; no renderer): a pack program patched
// for Sodium's terrain passes, its stages handed back as Iris goes on to compile them (the GLSL is not
// transformed here). The listed MixinIrisTransformPatcher's two head hooks run first, as in the merged
// class: the vertex stage's, then the fragment stage's, which sees the vertex stage as the first left it.
package net.irisshaders.iris.pipeline.transform

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.irisshaders.iris.shaderpack.programs.ProgramSource
import org.melmevik.polyplus.mixin.compat.iris.MixinIrisTransformPatcher

object TransformPatcher {
    @JvmStatic
    fun patchSodium(name: String, vertex: String?, geometry: String?, tessControl: String?, tessEval: String?, fragment: String?): ProgramSource {
        val hooks = MixinIrisTransformPatcher::class.java
        val patchedVertex = MixinHandlers.callStatic(hooks, "polyplus\$lobbyVertex", vertex, name, geometry, tessControl, tessEval, fragment) as String?
        val patchedFragment = MixinHandlers.callStatic(hooks, "polyplus\$lobbyFragment", fragment, name, patchedVertex, geometry, tessControl, tessEval) as String?
        return ProgramSource(name, patchedVertex, geometry, tessControl, tessEval, patchedFragment)
    }
}
