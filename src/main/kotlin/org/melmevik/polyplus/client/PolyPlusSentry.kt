package org.melmevik.polyplus.client

import io.sentry.IScopes
import io.sentry.Sentry
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Crash reporting. [initialize] arms Sentry before any mod starts; reports go to the DSN that the
 * `polyplus.sentry.dsn` setting names, and nowhere when it is unset or while the player hasn't allowed
 * online services (PrivacyConsent). Events raised on the game thread that [markGameThread] recorded are
 * tagged with it.
 */
object PolyPlusSentry {
    @Volatile
    private var gameThread: Thread? = null

    fun markGameThread() {
        gameThread = Thread.currentThread()
    }

    fun initialize() {
        val dsn = System.getProperty("polyplus.sentry.dsn").orEmpty()
        if (dsn.isEmpty() || Sentry.isEnabled()) return
        Sentry.init { options ->
            options.dsn = dsn
            options.setBeforeSend { event, _ ->
                if (Thread.currentThread() == gameThread) event.setTag("thread", "game")
                event.takeIf { PrivacyConsent.allowsOnlineServices() }
            }
        }
    }

    /** The scopes to report through, or null while Sentry is off. */
    fun activeHub(): IScopes? = if (Sentry.isEnabled()) Sentry.getCurrentScopes() else null
}
