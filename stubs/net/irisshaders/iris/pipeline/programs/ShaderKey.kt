// Stand-in for Iris's shader program keys (an outside mod, not served).
package net.irisshaders.iris.pipeline.programs

enum class ShaderKey { TERRAIN_SOLID, TERRAIN_CUTOUT, TERRAIN_TRANSLUCENT, ENTITIES_SOLID, ENTITIES_TRANSLUCENT, SKY_BASIC, SHADOW_TERRAIN_CUTOUT }
