/*
 * Exposes openMods of a bound OneClientPauseScreen as a no-argument Unit callback.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenModsFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, OneClientPauseScreen::class.java, "openMods", "openMods\$org_melmevik_polyplus()V", 0),
    Function0<Unit> {
    /**
     * The receiver is cast on every call, so a wrong receiver type fails only when invoked.
     */
    override fun invoke() = (this.receiver as OneClientPauseScreen).openMods()
}
