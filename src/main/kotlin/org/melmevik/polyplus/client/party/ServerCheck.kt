/*
 * Pings the given address as soon as it is constructed and lets callers poll until the probe
 * reports a final state. Each poll ticks the probe once and maps its state to a Result. Any
 * unmapped state stays PENDING, and the probe is closed once a final result is known.
 */
package org.melmevik.polyplus.client.party

import net.minecraft.class_310
import net.minecraft.class_642
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe

class ServerCheck(address: String) {

    enum class Result { PENDING, OK, INCOMPATIBLE, UNREACHABLE }

    private val probe = ServerStatusProbe(class_310.method_1551(), null).apply {
        reset(address)
        ping()
    }
    var result: Result = Result.PENDING
        private set

    val serverVersion: String
        get() = runCatching { probe.data.field_3760.string }.getOrDefault("")

    fun poll(): Result {
        // A settled result returns early, without ticking the closed probe.
        if (result != Result.PENDING) return result
        probe.tick()
        result = when (probe.data.method_55825()) {
            class_642.class_9083.field_47884 -> Result.OK
            class_642.class_9083.field_47883 -> Result.INCOMPATIBLE
            class_642.class_9083.field_47882 -> Result.UNREACHABLE
            else -> Result.PENDING
        }
        if (result != Result.PENDING) probe.close()
        return result
    }

    fun close() = probe.close()
}
