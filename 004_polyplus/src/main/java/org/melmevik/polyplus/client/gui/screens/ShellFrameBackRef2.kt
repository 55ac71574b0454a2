/*
 * A zero-argument function bound to a receiver, invoking its ScreenHost back().
 */
package org.melmevik.polyplus.client.gui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShellFrameBackRef2(receiver: Any) : FunctionReferenceImpl(0, receiver, ScreenHost::class.java, "back", "back()V", 0), Function0<Unit> {
    /**
     * Casting happens per call; a receiver that is not a ScreenHost throws here, not at
     * construction.
     */
    fun callBack() = (this.receiver as ScreenHost).back()

    override fun invoke() = callBack()
}
