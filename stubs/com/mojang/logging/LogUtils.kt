// Stand-in for Mojang's logging helper (host library, not served by a registry): the logger of the
// calling class, from log4j as the game's log goes.
package com.mojang.logging

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object LogUtils {
    @JvmStatic
    fun getLogger(): Logger = LogManager.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass)
}
