// Stand-in for Iris's uniform update frequencies (an outside mod, not served).
package net.irisshaders.iris.gl.uniform

enum class UniformUpdateFrequency { ONCE, PER_TICK, PER_FRAME, CUSTOM }
