/*
 * Binds a receiver into a no-argument function whose invocation runs ScreenHost back().
 */
package org.melmevik.polyplus.client.gui.screens

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShellFrameBackRef3(receiver: Any) : FunctionReferenceImpl(0, receiver, ScreenHost::class.java, "back", "back()V", 0), Function0<Unit> {
    /**
     * The cast is deferred to each call, so a wrong receiver type surfaces only at invocation.
     */
    fun callBack() = (this.receiver as ScreenHost).back()

    override fun invoke() = callBack()
}
