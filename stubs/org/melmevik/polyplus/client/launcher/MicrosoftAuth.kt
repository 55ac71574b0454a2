// Stand-in for Microsoft's device-code sign-in (Microsoft/Xbox/Mojang authentication), which is
// not rebuilt: no Microsoft service is reachable from this build, so starting a sign-in fails with
// steps the player can take instead.
package org.melmevik.polyplus.client.launcher

object MicrosoftAuth {
    /** A started device-code sign-in: the code to enter at [verificationUri], or [browserAuthUrl] to open. */
    class MicrosoftLoginSession(val userCode: String, val verificationUri: String, val browserAuthUrl: String)

    fun begin(): MicrosoftLoginSession = throw MicrosoftAuthException(
        "Microsoft sign-in isn't available in this build",
        listOf("Add an offline account instead", "Or sign in from the launcher and restart the game"),
    )

    /** A new access token for a Microsoft account's refresh token. */
    fun refresh(token: String): String = throw MicrosoftAuthException("Microsoft sign-in isn't available in this build")

    /** The signed-in account once the player has entered the code. */
    class MicrosoftAccount(val id: java.util.UUID, val username: String, val token: String)

    fun finish(session: MicrosoftLoginSession): MicrosoftAccount = throw MicrosoftAuthException("Microsoft sign-in isn't available in this build")

    /** Gives up a started sign-in; none is ever started here. */
    fun cancel(session: MicrosoftLoginSession) = Unit
}
