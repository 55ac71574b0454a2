// Stand-in for WaveyCapes' vanilla cape renderer (another mod, not served; the renderer is not
// rebuilt): the renderer a mod support hands back, which draws nothing.
package dev.tr7zw.waveycapes.render

class VanillaCapeRenderer
