// Stand-in for PolyBlur's client entry (the maker's motion blur mod, not served): started by its client
// entrypoint (the installed mod's fabric.mod.json), it loads its settings and asks each client tick
// whether motion blur applies, as its frame would; the stand-in host draws no frame to blur, so it keeps
// the answer and logs each change.
package org.melmevik.polyblur.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import org.apache.logging.log4j.LogManager

object PolyBlurClient : ClientModInitializer {
    private val LOGGER = LogManager.getLogger("PolyBlur")

    /** Whether motion blur applies to the frame now. */
    var blurring = false
        private set

    override fun onInitializeClient() {
        PolyBlurConfig.preload()
        ClientTickEvents.END_CLIENT_TICK.register {
            val now = PolyBlurConfig.isEnabled()
            if (now != blurring) LOGGER.info("Motion blur {}", if (now) "on" else "off")
            blurring = now
        }
    }
}
