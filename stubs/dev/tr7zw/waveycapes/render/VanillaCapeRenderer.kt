// Test stand-in for WaveyCapes' VanillaCapeRenderer: the renderer a mod support hands back.
package dev.tr7zw.waveycapes.render

class VanillaCapeRenderer
