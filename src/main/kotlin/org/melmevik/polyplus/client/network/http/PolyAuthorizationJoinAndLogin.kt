/*
 * Joins the session service for the current user when the backend is not local, then logs in to
 * the backend. Both steps use one generated server id, and a 401 from the login becomes a session
 * verification failure.
 */
package org.melmevik.polyplus.client.network.http

import net.minecraft.class_310

import org.melmevik.polyplus.BackendUrl
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode

/**
 * Runs the Mojang session join and then logs in to the backend.
 *
 * @param joined invoked once the session is joined against a non-local backend
 * @return the authorized session
 * @throws PolyAuthorization.SessionRejectedException if the access token was already rejected
 * @throws PolyAuthorization.SessionVerificationException if the backend answers the login with 401
 */
internal suspend fun joinAndLogin(joined: () -> Unit): PolyAuthorization.Authorized {
    val user = class_310.method_1551().method_1548()
    val profileId = user.method_44717()
    val playerName = user.method_1676()
    // Generated once so that the session join and the backend login share the same server id.
    val serverId = PolyAuthorization.generateServerId()

    if (PolyPlusConfig.apiUrl != BackendUrl.LOCAL) {
        val accessToken = user.method_1674() ?: ""
        // Fails before any network call when this token was already rejected.
        if (accessToken == PolyAuthorization.rejectedAccessToken) throw PolyAuthorization.SessionRejectedException()
        // joined runs only when authorizeSessionService returns true; a false result still goes on
        // to the login.
        if (PolyAuthorization.authorizeSessionService(serverId, profileId!!, accessToken)) joined()
    }

    return try {
        PolyAuthorization.login(serverId, profileId!!, playerName!!)
    } catch (e: ClientRequestException) {
        // a 401 is reported as a failed session verification
        if (e.response.status == HttpStatusCode.Unauthorized) throw PolyAuthorization.SessionVerificationException(e)
        // Any status other than 401 is rethrown unchanged.
        throw e
    }
}
