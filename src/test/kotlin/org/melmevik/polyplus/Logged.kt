/*
 * Collects the formatted messages that one named Log4j logger receives while a block runs. It
 * attaches a new appender to that logger, sets the logger to WARN and removes the appender when
 * the block ends.
 */
package org.melmevik.polyplus

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property

/** The messages the game's log took from logger [name] (warnings and worse) while [block] ran. */
fun logged(name: String, block: () -> Unit): List<String> {
    val messages = mutableListOf<String>()
    val log = object : AbstractAppender("test-$name", null, null, true, Property.EMPTY_ARRAY) {
        override fun append(event: LogEvent) { messages += event.message.formattedMessage }
    }
    // The cast to the core Logger is what makes addAppender and the level setter available.
    val logger = LogManager.getLogger(name) as Logger
    log.start()
    logger.addAppender(log)
    // Below WARN, events are dropped before they reach the appender; the level stays WARN after
    // the block.
    logger.level = Level.WARN
    try {
        block()
    } finally {
        // Removed in finally, so a failing block leaves no appender behind; its exception then
        // propagates and no list is returned.
        logger.removeAppender(log)
    }
    return messages
}
