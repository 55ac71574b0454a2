// Stand-in for Iris's Distant Horizons support of a pipeline (an outside mod, not served; no renderer): made
// by each pipeline, it is active when Distant Horizons is present; per frame, whether DH's LODs are drawn
// (DH present and Iris's DH switch on) and whether DH's rendering is on (while DH is installed). The listed
// MixinIrisDHCompat's hooks run where the merged class runs them: on the read of dhPresent in the
// constructor, and at the head of the two frame checks, which each level extraction asks while Iris is installed.
package net.irisshaders.iris.compat.dh

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import org.melmevik.polyplus.mixin.compat.iris.MixinIrisDHCompat
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

class DHCompat(pipeline: IrisRenderingPipeline, val renderDHShadow: Boolean) {
    /** Whether this pipeline draws Distant Horizons' LODs. */
    val active: Boolean = MixinHandlers.call(object : MixinIrisDHCompat() {}, "polyplus\$inertForLobby", dhPresent, pipeline) as Boolean

    companion object {
        /** Iris's static field: whether Distant Horizons is installed, asked of the loader at each read (a test may install it later). */
        private var dhPresent = false
            get() = FabricLoader.getInstance().isModLoaded("distanthorizons").also { field = it }

        @JvmStatic
        fun checkFrame(): Boolean = head("checkFrame", "polyplus\$noLobbyFrameCheck") ?: (dhPresent && DHCompatInternal.dhEnabled)

        @JvmStatic
        fun hasRenderingEnabled(): Boolean = head("hasRenderingEnabled", "polyplus\$noLobbyRendering") ?: dhPresent

        /** The answer the hook set at the head, or null when it let the check run. */
        private fun head(method: String, handler: String): Boolean? {
            val head = CallbackInfoReturnable<Boolean>(method, true)
            MixinHandlers.callStatic(MixinIrisDHCompat::class.java, handler, head)
            return if (head.isCancelled) head.returnValue else null
        }
    }
}
