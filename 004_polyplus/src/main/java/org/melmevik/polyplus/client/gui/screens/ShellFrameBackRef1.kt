/*
 * Wraps a receiver as a zero-argument function that calls ScreenHost.back() on it.
 */
package org.melmevik.polyplus.client.gui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShellFrameBackRef1(receiver: Any) : FunctionReferenceImpl(0, receiver, ScreenHost::class.java, "back", "back()V", 0), Function0<Unit> {
    /**
     * The receiver is cast on every call, so a non-ScreenHost receiver fails only when invoked.
     */
    fun callBack() = (this.receiver as ScreenHost).back()

    override fun invoke() = callBack()
}
