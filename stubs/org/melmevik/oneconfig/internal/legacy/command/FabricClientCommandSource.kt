// Stand-in for OneConfig's legacy client command source (the maker's library, not served): who runs
// a client command; its feedback goes to the game's chat, which here is the log.
package org.melmevik.oneconfig.internal.legacy.command

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.internal.legacy.chat.Component

open class FabricClientCommandSource {
    open fun sendFeedback(message: Component) {
        LogManager.getLogger("Chat").info("[CHAT] {}", message.string)
    }
}
