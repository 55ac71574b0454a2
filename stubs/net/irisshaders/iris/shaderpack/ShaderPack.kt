// Stand-in for Iris's loaded shader pack (an outside mod, not served): its option values, its programs'
// sources and a program set per dimension.
package net.irisshaders.iris.shaderpack

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import net.irisshaders.iris.shaderpack.option.values.OptionValues
import net.irisshaders.iris.shaderpack.programs.ProgramSet
import net.irisshaders.iris.shaderpack.programs.ProgramSource

class ShaderPack(val shaderPackOptions: ShaderPackOptions?, val programs: List<ProgramSource> = emptyList()) {
    fun getProgramSet(dimension: NamespacedId): ProgramSet = ProgramSet(this, dimension)

    class ShaderPackOptions(val optionValues: OptionValues?)
}
