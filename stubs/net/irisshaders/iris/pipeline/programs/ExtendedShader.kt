// Stand-in for Iris's pack shader program (an outside mod, not served; no GL here): the framebuffers it
// writes to before and after translucent terrain (read reflectively by the nameplate pass).
package net.irisshaders.iris.pipeline.programs

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer

class ExtendedShader(private val writingToBeforeTranslucent: GlFramebuffer?, private val writingToAfterTranslucent: GlFramebuffer?)
