/*
 * Sends the mod report using only the token from the signed-in session's response.
 */
package org.melmevik.polyplus.client.network.http

/**
 * Reports the mods to the backend using the token of the signed-in session.
 */
internal suspend fun reportModsForSignedIn(authorized: PolyAuthorization.Authorized) {
    PolyAuthorization.reportMods(authorized.response.token)
}
