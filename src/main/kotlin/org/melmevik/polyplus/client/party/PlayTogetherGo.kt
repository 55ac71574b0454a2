/*
 * Looks up a world by id among the worlds HostWorldManager loads, then hosts it over P2P. When the
 * export callback reports a session id, it stores the id on the Active and invites the party in
 * the background. Each failure path reports through PlayTogether.failed on the main thread, and
 * only while hosting() still returns true.
 */
package org.melmevik.polyplus.client.party

import kotlinx.coroutines.launch
import net.minecraft.class_437
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Hosts the world with the given id and invites the party into the new session. */
internal suspend fun playTogetherGo(
    screen: class_437?,
    hosting: () -> Boolean,
    id: String,
    current: PlayTogether.Active
) {
    val entry = HostWorldManager.loadWorlds().firstOrNull { it.id == id }
    // A missing world and a null screen both end with the same "world is gone" message.
    if (entry == null || screen == null) {
        // hosting() is checked when the main thread runs this, so a flow stopped in the meantime
        // is not marked failed.
        ClientPlatform.runOnMain { if (hosting()) PlayTogether.failed(current, "That world is gone") }
        return
    }
    val result = HostWorldManager.hostViaP2P(
        screen, entry, mode = entry.gameMode, allowCheats = false,
        privateRelay = PolyPlusConfig.voiceHideIp, autoSharePack = false,
        onExportState = { sessionId ->
            if (current.hosting != null) {
                current.sessionId = sessionId
                // The invite is launched without waiting for it; failures are logged and shown
                // through SocialErrors.
                PolyPlusClient.SCOPE.launch {
                    PartyApi.inviteSession(sessionId)
                        .onSuccess { PlayTogether.LOGGER.info("Invited the party to session {} ({} invites)", sessionId, it.size) }
                        .onFailure {
                            PlayTogether.LOGGER.error("Could not invite the party to session {}", sessionId, it)
                            SocialErrors.emit(PartyErrors.message(it, "Couldn't invite your party"))
                        }
                }
            }
        },
    )

    result.exceptionOrNull()?.let { error ->
        ClientPlatform.runOnMain { if (hosting()) PlayTogether.failed(current, PartyErrors.message(error, "Couldn't host the world")) }
        return
    }
}
