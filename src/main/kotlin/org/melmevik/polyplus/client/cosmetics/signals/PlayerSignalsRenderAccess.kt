package org.melmevik.polyplus.client.cosmetics.signals

/**
 * A player's render state that carries the signals sampled for its frame ([PlayerSignals.extract] sets
 * them, [PlayerSignals.of] reads them back).
 */
interface PlayerSignalsRenderAccess {
    fun `polyplus$signals`(): PlayerSignalRecord?

    fun `polyplus$setSignals`(signals: PlayerSignalRecord?)
}
