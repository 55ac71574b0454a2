/*
 * update records whether a pack is in use and resolves the surface and target once; gpuAllowed,
 * redirecting and fogOff then read that result for each draw. redirect and restore pair up around
 * a draw, and redirected remembers an open redirect so that it is undone exactly once. Once the
 * gate is broken, update can never set ready again.
 */
package org.melmevik.polyplus.client.nameplate.material

/**
 * Decides whether nameplate effects may draw on the GPU while a shader pack is in use, and routes
 * their draws through the pack's surface.
 *
 * Every call into the target or surface is [guard]ed: the first one that throws marks the gate
 * broken, which is reported once through [failed], and from then on nameplates under a pack draw on
 * the CPU.
 */
class NameplatePackGate(
    /** The pack target of the loaded backend, if any. */
    private val target: () -> NameplatePackTarget?,

    /** The pack surface, if any. */
    private val surface: () -> NameplatePackSurface?,

    /** Told about the failure that broke this gate. */
    private val failed: (Throwable) -> Unit,
) {
    /** Whether a shader pack is in use. */
    var packInUse = false
        private set

    /** Whether a call into the target or surface failed, after which this gate stays off. */
    var broken = false
        private set

    /** Whether the surface and target resolved on the last [update]. */
    private var ready = false

    /** Whether the surface is currently redirected, so [restore] knows to undo it. */
    private var redirected = false

    fun update(packInUse: Boolean) {
        this.packInUse = packInUse
        // ready needs a pack in use, a gate that isn't broken, and a surface that is either absent
        // or resolves. It also needs a target that exists and resolves; a missing target gives
        // false.
        ready = packInUse && !broken && guard(false) {
            surface()?.resolve() != false && target()?.resolve() == true
        }
    }

    /**
     * With no pack the GPU is always allowed; with a pack it depends on ready.
     */
    fun gpuAllowed(): Boolean = !packInUse || ready

    fun redirecting(): Boolean = packInUse && ready

    fun fail(e: Throwable) {
        // Only the first failure is passed on, because broken is already set for any later one.
        if (!broken) {
            broken = true
            ready = false
            failed(e)
        }
    }

    /** Unlocks the surface's blend when [pipeline] belongs to the pack target. */
    fun unlockBlend(pipeline: Any?) {
        if (pipeline != null && redirecting()) guard(Unit) {
            if (target()?.owns(pipeline) == true) surface()?.unlockBlend()
        }
    }

    /**
     * Redirects the surface when [pipeline] belongs to the pack target, restoring any earlier
     * redirect first.
     */
    fun redirect(pipeline: Any?) {
        // An open redirect is undone first, even when the new pipeline won't be redirected.
        if (redirected) restore()
        if (pipeline != null && redirecting()) guard(Unit) {
            val out = surface()
            // redirected is set only when the surface says it redirected, so restore never undoes
            // a redirect that didn't happen.
            if (out != null && target()?.owns(pipeline) == true && out.redirect()) {
                redirected = true
            }
        }
    }

    fun restore() {
        if (!redirected) return
        // The flag is cleared before the surface is called, so a restore that throws is not tried
        // again.
        redirected = false
        guard(Unit) { surface()?.restore() }
    }

    /** Whether fog has to be switched off, which is only while redirecting and the surface is active. */
    fun fogOff(): Boolean = redirecting() && guard(false) { surface()?.active() == true }

    /** Runs [block], failing the gate and answering [fallback] when it throws. */
    private inline fun <T> guard(fallback: T, block: () -> T): T =
        try {
            block()
        } catch (e: RuntimeException) {
            fail(e)
            fallback
        } catch (e: LinkageError) {
            fail(e)
            fallback
        }
}
