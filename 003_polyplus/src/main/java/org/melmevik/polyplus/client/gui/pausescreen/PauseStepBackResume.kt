/*
 * Wraps a receiver as a zero-argument callable that resumes it as a OneClientPauseScreen.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [OneClientPauseScreen.resume] for the step-back screen.
 */
internal class PauseStepBackResume(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    OneClientPauseScreen::class.java,
    "resume",
    "resume\$org_melmevik_polyplus()V",
    0
), () -> Unit {
    /**
     * The receiver is cast only here, so a receiver of another type throws ClassCastException when
     * invoked rather than when constructed.
     */
    override fun invoke() {
        (receiver as OneClientPauseScreen).resume()
    }
}
