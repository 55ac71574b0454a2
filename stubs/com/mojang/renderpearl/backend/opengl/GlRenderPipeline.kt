// Stand-in for the game's OpenGL pipeline (renderpearl's OpenGL backend; host library, not rebuilt; no GPU
// here): the backend half of a compiled pipeline, named by its pipeline.
package com.mojang.renderpearl.backend.opengl

import com.mojang.renderpearl.api.pipeline.RenderPipeline

class GlRenderPipeline(val info: RenderPipeline)
