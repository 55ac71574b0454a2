// Stand-in for one of Iris's pack render targets (an outside mod, not served; no GL here): its main and
// alternate textures.
package net.irisshaders.iris.targets

class RenderTarget(val mainTexture: Int, val altTexture: Int)
