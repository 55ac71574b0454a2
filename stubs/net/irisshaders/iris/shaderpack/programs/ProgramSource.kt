// Stand-in for Iris's source of one shader pack program (an outside mod, not served): its name and the GLSL
// of each stage it has.
package net.irisshaders.iris.shaderpack.programs

class ProgramSource(
    val name: String,
    val vertexSource: String?,
    val geometrySource: String?,
    val tessControlSource: String?,
    val tessEvalSource: String?,
    val fragmentSource: String?,
)
