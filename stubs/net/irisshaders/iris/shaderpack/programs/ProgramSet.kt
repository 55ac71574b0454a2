// Stand-in for Iris's program set of a shader pack for one dimension (an outside mod, not served): the
// pack's programs by name (the same in every dimension here).
package net.irisshaders.iris.shaderpack.programs

import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId

class ProgramSet(val pack: ShaderPack, val dimension: NamespacedId) {
    val programs: Map<String, ProgramSource> get() = pack.programs.associateBy { it.name }
}
