// Stand-in for Iris's program set of a shader pack for one dimension (an outside mod, not served).
package net.irisshaders.iris.shaderpack.programs

import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId

class ProgramSet(val pack: ShaderPack, val dimension: NamespacedId)
