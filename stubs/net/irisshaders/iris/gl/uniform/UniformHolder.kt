// Stand-in for Iris's uniform registry (an outside mod, not served): named vec4 uniforms and their sources.
package net.irisshaders.iris.gl.uniform

import java.util.function.Supplier
import org.joml.Vector4f

open class UniformHolder {
    val vec4s = LinkedHashMap<String, Pair<UniformUpdateFrequency, Supplier<Vector4f>>>()

    fun uniform4f(frequency: UniformUpdateFrequency, name: String, value: Supplier<Vector4f>): UniformHolder {
        vec4s[name] = frequency to value
        return this
    }
}
