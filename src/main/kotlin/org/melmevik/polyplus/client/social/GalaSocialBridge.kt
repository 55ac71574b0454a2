/*
 * Connects the client's social screens to a remote social service and falls back to local data
 * when there is no token, no answer or an error. Friends, the DM inbox and messages are fetched
 * over HttpURLConnection with a bearer token from GalaAccountService. The answers are parsed
 * loosely and merged into in-memory caches of friends, messages and a two-way peer/group-id map. A
 * DM group id can reach the server only after getOrAssignGroupId has handed it out in this
 * process, through openDirectMessage or one of the page methods. Sends add to the cache and then
 * rewrite gala_social.json, which friendsPage reads back when the server gives no answer.
 */
package org.melmevik.polyplus.client.social

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.launcher.LauncherAccountStore
import org.melmevik.polyplus.client.network.http.CursorPage
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.GroupKind
import org.melmevik.polyplus.client.network.http.responses.GroupLastMessage
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.network.http.responses.RelationshipKind
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object GalaSocialBridge {
    private val LOGGER = LogManager.getLogger("Gala/SocialBridge")
    /**
     * Starts at the current epoch milliseconds, so locally numbered messages are in the same range
     * as the timestamp-based ids of server messages.
     */
    private val messageCounter = AtomicLong(System.currentTimeMillis())
    /**
     * Group id to its messages, oldest first; messages replaces a list with the server's list, and
     * the send paths append to it.
     */
    private val localMessages = ConcurrentHashMap<Int, MutableList<GroupMessage>>()
    /**
     * Group id to the trimmed peer name with the casing of its first registration; messages and
     * sendMessage look the peer up here to decide whether to call the server.
     */
    private val groupToPeer = ConcurrentHashMap<Int, String>()
    /**
     * Keyed by the lowercased peer name, so "Alex " and "alex" resolve to the same group id.
     */
    private val peerToGroup = ConcurrentHashMap<String, Int>()
    /**
     * Lowercased player name to the Friend last built for it; it outlives single calls and keeps
     * each friend's first "since".
     */
    private val knownFriends = ConcurrentHashMap<String, Friend>()

    /** The Gala social service; the `polyplus.gala.social.url` setting points it elsewhere, e.g. at LocalBackend. */
    private val base: String get() = System.getProperty("polyplus.gala.social.url", "https://social.example").trimEnd('/')

    /**
     * Unknown keys are ignored so extra server or file fields do not fail parsing, and lenient
     * mode also accepts loosely written JSON in the file.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * Checks run from the strongest sign of an identity to the weakest, and the first one that
     * matches returns true.
     */
    fun isSignedIn(): Boolean {
        // 1. Gala account signed in
        if (GalaAccountService.isSignedIn) return true

        // 2. Or a Minecraft session with a real player name
        val userName = runCatching { Minecraft.getInstance().user }.getOrNull()?.name?.takeIf { it.isNotBlank() }
        // "Player" is treated as no real name, so a client running under that name alone does not
        // count as signed in.
        if (userName != null && !userName.equals("Player", ignoreCase = true)) {
            return true
        }

        // 3. Or if we have saved launcher accounts
        if (LauncherAccountStore.load().users.isNotEmpty()) return true

        // 4. Or a gala_social.json file exists
        val socialFile = socialFile()
        // socialFile may return a path that does not exist yet, so the file is tested again here.
        return socialFile?.isFile == true
    }

    /**
     * Uses the same order as isSignedIn, ending with the launcher's default user and then the
     * literal "Player".
     */
    private fun playerName(): String {
        GalaAccountService.account?.username?.takeIf { it.isNotBlank() }?.let { return it }
        runCatching {
            Minecraft.getInstance().user?.name?.takeIf { it.isNotBlank() && !it.equals("Player", ignoreCase = true) }
        }.getOrNull()?.let { return it }
        return LauncherAccountStore.load().defaultUser ?: "Player"
    }

    /**
     * A name seen before returns its stored id; otherwise a new id is stored in both maps before
     * it is returned.
     */
    private fun getOrAssignGroupId(peer: String): Int {
        val cleanPeer = peer.trim()
        val lower = cleanPeer.lowercase()
        peerToGroup[lower]?.let { return it }
        // Deterministic id from the name; 0 and 1 are avoided, 1 being the lounge
        var id = lower.hashCode() and 0x7fffffff
        // Only masked values of 0 or 1 reach this line, for example a hash of 1 gives 1 % 1000000
        // + 2 = 3. Ids from this method are therefore never 0 or 1, so the lounge (id 1) never has
        // a peer.
        if (id <= 1) id = Math.abs(lower.hashCode()) % 1000000 + 2
        groupToPeer[id] = cleanPeer
        peerToGroup[lower] = id
        return id
    }

    /**
     * Returns the first candidate that exists, else the game-directory path even if it is missing,
     * so saveSocial can create it. Null is returned only when user.home is unset and neither
     * game-directory file exists.
     */
    private fun socialFile(): File? {
        // If the client instance cannot be read, the working directory stands in for the game
        // directory.
        val gameDir = runCatching { Minecraft.getInstance().gameDirectory }.getOrNull() ?: File(".")
        return File(gameDir, "gala_social.json").takeIf { it.isFile }
            ?: File(gameDir, "config/gala_social.json").takeIf { it.isFile }
            ?: File(System.getProperty("user.home") ?: return null, "Library/Application Support/NexusLauncher/gala_social.json").takeIf { it.isFile }
            ?: File(System.getProperty("user.home") ?: return null, "Library/Application Support/GalaLauncher/gala_social.json").takeIf { it.isFile }
            ?: File(gameDir, "gala_social.json")
    }

    /**
     * No request is made: the summary comes from the id map and the local cache, and the peer is
     * registered for later messages and sendMessage calls.
     */
    fun openDirectMessage(player: String): Result<GroupSummary> {
        val gid = getOrAssignGroupId(player)
        val lastContent = localMessages[gid]?.lastOrNull()
        return Result.success(
            GroupSummary(
                id = gid,
                kind = GroupKind.Dm,
                name = player,
                members = listOf(ChatIdentity.selfId(), player),
                lastMessage = lastContent?.let { GroupLastMessage(it.content, it.sender, it.sentAt) },
                everyone = false,
                mute = false
            )
        )
    }

    /**
     * Merges the server (or, when it gives no answer, the file) and the cache. The first source to name a player
     * (case-insensitive) wins. The cursor is ignored and one page with a null cursor is returned.
     */
    fun friendsPage(cursor: String?): Result<CursorPage<Friend>> {
        // items keeps source order: server or file entries first, then cached ones.
        val items = mutableListOf<Friend>()
        val seen = linkedSetOf<String>()
        // Set only when the server returned a 2xx response, which turns off the file fallback and
        // prunes the cache.
        var answered = false

        // 1. Fetch from the Gala API when a token is present
        val acc = GalaAccountService.account
        val token = acc?.token
        if (!token.isNullOrBlank()) {
            runCatching {
                val uri = URI("$base/api/account/me")
                val conn = (uri.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 4000
                    readTimeout = 4000
                }
                try {
                // A non-2xx code leaves answered false, so the file and cache paths supply the
                // list.
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = json.parseToJsonElement(body).jsonObject
                    val account = root["account"]?.jsonObject
                    val remoteFriends = account?.get("friends")?.jsonArray
                    remoteFriends?.forEach { fElem ->
                        val nameStr = if (fElem is JsonObject) {
                            fElem["galaUsername"]?.jsonPrimitive?.contentOrNull
                                ?: fElem["player"]?.jsonPrimitive?.contentOrNull
                        } else {
                            fElem.jsonPrimitive.contentOrNull
                        }
                        if (!nameStr.isNullOrBlank()) {
                            val lower = nameStr.lowercase()
                            if (seen.add(lower)) {
                                // Server entries carry no date, so since is when the friend was first
                                // read (a load of the same friends gives an equal list); a missing
                                // "online" counts as online, as in gala_social.json.
                                val online = (fElem as? JsonObject)?.get("online")?.jsonPrimitive?.contentOrNull?.toBoolean() ?: true
                                val friendObj = Friend(
                                    player = nameStr,
                                    kind = RelationshipKind.Friend,
                                    since = knownFriends[lower]?.since ?: Instant.now().toString(),
                                    online = online,
                                    status = if (online) PlayerStatus.Online else PlayerStatus.Offline
                                )
                                items.add(friendObj)
                                knownFriends[nameStr.lowercase()] = friendObj
                                // Registers a DM group id so the friend's chat can reach the
                                // server later.
                                getOrAssignGroupId(nameStr)
                            }
                        }
                    }
                    // The server's answer is the friendship as it stands: a friend removed or blocked since leaves the cache.
                    knownFriends.keys.retainAll(seen)
                    answered = true
                }
                } finally {
                    // Runs on success and on failure so the connection is released either way.
                    conn.errorStream?.close()
                    conn.disconnect()
                }
            }.onFailure { LOGGER.debug("Remote friends fetch skipped: {}", it.message) }
        }

        // 2. Fetch from local gala_social.json when the server gave no answer: saveSocial writes it from these pages, so it
        // would bring back a friend the server has removed or blocked since
        val file = socialFile()
        // Also reached when the request threw or the token is blank.
        if (!answered && file != null && file.isFile) {
            runCatching {
                // A non-object entry throws inside runCatching, which stops the loop but keeps the
                // friends added before it.
                val root = json.parseToJsonElement(file.readText()).jsonObject
                val ffriends = root["friends"]?.jsonArray
                ffriends?.forEach { fElem ->
                    val obj = fElem.jsonObject
                    // Entries without "player" are skipped, and the rest of the list is still
                    // read.
                    val player = obj["player"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    val online = obj["online"]?.jsonPrimitive?.contentOrNull?.toBoolean() ?: true
                    val lower = player.lowercase()
                    // The "since" stored in the file is used as it is, unlike server entries,
                    // which keep the cached value.
                    if (seen.add(lower)) {
                        val f = Friend(
                            player = player,
                            kind = RelationshipKind.Friend,
                            since = obj["since"]?.jsonPrimitive?.contentOrNull ?: Instant.now().toString(),
                            online = online,
                            status = if (online) PlayerStatus.Online else PlayerStatus.Offline
                        )
                        items.add(f)
                        knownFriends[lower] = f
                        getOrAssignGroupId(player)
                    }
                }
            }.onFailure { LOGGER.warn("Failed reading gala_social.json friends", it) }
        }

        // Add friends cached by earlier fetches
        knownFriends.forEach { (lower, f) ->
            if (seen.add(lower)) {
                // After a server answer the cache was pruned to the names already seen, so this
                // only adds friends when the server gave no answer.
                items.add(f)
            }
        }

        // The input cursor is never read, so a caller that pages stops after this single page.
        return Result.success(CursorPage(items = items, cursor = null))
    }

    /**
     * The list is built in order: server inbox threads, then DM rows for cached friends without a
     * thread, then the lounge last. The cursor is ignored.
     */
    fun groupsPage(cursor: String?): Result<CursorPage<GroupSummary>> {
        // Members are named by id, as the social lists name the player (ChatIdentity.selfId) and leave it out of titles.
        val me = ChatIdentity.selfId()
        val result = mutableListOf<GroupSummary>()
        val seenGroups = linkedSetOf<Int>()

        val acc = GalaAccountService.account
        val token = acc?.token
        if (!token.isNullOrBlank()) {
            runCatching {
                val uri = URI("$base/api/account/dm/inbox")
                val conn = (uri.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 4000
                    readTimeout = 4000
                }
                try {
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = json.parseToJsonElement(body).jsonObject
                    val threads = root["threads"]?.jsonArray
                    threads?.forEach { tElem ->
                        val tObj = tElem.jsonObject
                        // The peer is named by "peerUsername", or by "peerId" when that is
                        // missing; threads with neither are skipped.
                        val peerUsername = tObj["peerUsername"]?.jsonPrimitive?.contentOrNull
                            ?: tObj["peerId"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        val gid = getOrAssignGroupId(peerUsername)
                        seenGroups.add(gid)
                        val lastMObj = tObj["lastMessage"]?.jsonObject
                        val lastMsg = lastMObj?.let {
                            GroupLastMessage(
                                content = it["text"]?.jsonPrimitive?.contentOrNull ?: "",
                                sender = it["senderName"]?.jsonPrimitive?.contentOrNull ?: peerUsername,
                                sentAt = it["ts"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.let {
                                    Instant.ofEpochMilli(it).toString()
                                } ?: Instant.ofEpochMilli(System.currentTimeMillis()).toString()
                            )
                        }
                        result.add(
                            GroupSummary(
                                id = gid,
                                kind = GroupKind.Dm,
                                name = peerUsername,
                                members = listOf(me, peerUsername),
                                lastMessage = lastMsg,
                                everyone = false,
                                mute = false
                            )
                        )
                    }
                }
                } finally {
                    conn.errorStream?.close()
                    conn.disconnect()
                }
            }.onFailure { LOGGER.debug("Inbox fetch failed: {}", it.message) }
        }

        // Add chats for known friends not already listed
        knownFriends.values.forEach { f ->
            val gid = getOrAssignGroupId(f.player)
            // A friend whose chat already came from the inbox is not listed twice, because both
            // share the id derived from the name.
            if (seenGroups.add(gid)) {
                val lastMsg = localMessages[gid]?.lastOrNull()
                result.add(
                    GroupSummary(
                        id = gid,
                        kind = GroupKind.Dm,
                        name = f.player,
                        members = listOf(me, f.player),
                        lastMessage = lastMsg?.let { GroupLastMessage(it.content, it.sender, it.sentAt) },
                        everyone = false,
                        mute = false
                    )
                )
            }
        }

        // Always append default global "Gala Lounge" group (id = 1)
        val lastLounge = localMessages.getOrPut(1) {
            mutableListOf(
                GroupMessage(
                    id = 1001L,
                    sender = "Gala Team",
                    content = "Welcome to Gala Client ecosystem!",
                    sentAt = Instant.now().toString()
                )
            )
        }.lastOrNull()
        // The lounge is listed on every call, even with no token or an empty inbox.
        result.add(
            GroupSummary(
                id = 1,
                kind = GroupKind.Group,
                name = "Gala Lounge",
                members = listOf(me),
                lastMessage = lastLounge?.let { GroupLastMessage(it.content, it.sender, it.sentAt) },
                everyone = false,
                mute = true
            )
        )

        return Result.success(CursorPage(items = result, cursor = null))
    }

    /**
     * Asks the server only when the id has a registered peer and a token exists; otherwise, or on
     * failure, it returns the cached list.
     */
    fun messages(groupId: Int): Result<List<GroupMessage>> {
        val peer = groupToPeer[groupId]
        val acc = GalaAccountService.account
        val token = acc?.token

        if (!peer.isNullOrBlank() && !token.isNullOrBlank()) {
            runCatching {
                // The peer name is URL-encoded because it becomes a path segment.
                val enc = URLEncoder.encode(peer, "UTF-8")
                val uri = URI("$base/api/account/dm/$enc")
                val conn = (uri.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    connectTimeout = 4000
                    readTimeout = 4000
                }
                try {
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = json.parseToJsonElement(body).jsonObject
                    val msgs = root["messages"]?.jsonArray
                    if (msgs != null) {
                        val serverMsgs = msgs.mapNotNull { mElem ->
                            val mObj = mElem.jsonObject
                            // Messages without text are dropped rather than shown empty.
                            val text = mObj["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                            val sender = mObj["senderName"]?.jsonPrimitive?.contentOrNull ?: mObj["senderId"]?.jsonPrimitive?.contentOrNull ?: "Unknown"
                            val ts = mObj["ts"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: System.currentTimeMillis()
                            // The id is the timestamp, so two messages sent in the same
                            // millisecond share an id.
                            GroupMessage(
                                id = ts,
                                sender = sender,
                                content = text,
                                sentAt = runCatching { Instant.ofEpochMilli(ts).toString() }.getOrElse { Instant.now().toString() }
                            )
                        }
                        // Replaces the cache rather than merging, so the server list becomes the
                        // only record for this group.
                        localMessages[groupId] = serverMsgs.toMutableList()
                        // runCatching is inline, so this return leaves messages itself; the
                        // finally block still closes the connection.
                        return Result.success(serverMsgs)
                    }
                }
                } finally {
                    conn.errorStream?.close()
                    conn.disconnect()
                }
            }.onFailure { LOGGER.debug("Failed fetching messages for peer {}: {}", peer, it.message) }
        }

        // A group never loaded gets a welcome message. For the lounge, groupsPage has usually
        // seeded its own text first.
        val cached = localMessages.getOrPut(groupId) {
            mutableListOf(GroupMessage(1001L, "Gala Team", "Welcome to Gala Client!", Instant.now().toString()))
        }
        return Result.success(cached.toList())
    }

    /**
     * With a peer and a token the message is posted to the server. The lounge and any id without a
     * peer always take the local path.
     */
    fun sendMessage(groupId: Int, content: String): Result<GroupMessage> {
        val peer = groupToPeer[groupId]
        val acc = GalaAccountService.account
        val token = acc?.token
        val senderName = playerName()

        if (!peer.isNullOrBlank() && !token.isNullOrBlank()) {
            runCatching {
                val uri = URI("$base/api/account/dm/send")
                val conn = (uri.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    connectTimeout = 4000
                    readTimeout = 4000
                }
                // Both values go through the JSON string encoder so quotes are escaped, for
                // example say "hi" becomes "say \"hi\"".
                val postBody = """{"peerUsername":${json.encodeToString(String.serializer(), peer)},"text":${json.encodeToString(String.serializer(), content)}}"""
                // The body is written before the response code is read, because reading the code
                // sends the request.
                conn.outputStream.use { it.write(postBody.toByteArray(Charsets.UTF_8)) }
                try {
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = json.parseToJsonElement(body).jsonObject
                    val mObj = root["message"]?.jsonObject
                    // Missing fields in the reply fall back to what was sent and to the local
                    // sender name.
                    val text = mObj?.get("text")?.jsonPrimitive?.contentOrNull ?: content
                    val sender = mObj?.get("senderName")?.jsonPrimitive?.contentOrNull ?: senderName
                    val ts = mObj?.get("ts")?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: System.currentTimeMillis()
                    val sentMsg = GroupMessage(
                        id = ts,
                        sender = sender,
                        content = text,
                        sentAt = runCatching { Instant.ofEpochMilli(ts).toString() }.getOrElse { Instant.now().toString() }
                    )
                    localMessages.getOrPut(groupId) { mutableListOf() }.add(sentMsg)
                    saveSocial()
                    // Returns from sendMessage itself, so the local fallback below runs only for
                    // no peer, no token, a non-2xx reply or an exception.
                    return Result.success(sentMsg)
                }
                } finally {
                    conn.errorStream?.close()
                    conn.disconnect()
                }
            }.onFailure { LOGGER.warn("Sending DM via Gala API failed: {}", it.message) }
        }

        // Local fallback
        val msg = GroupMessage(
            id = messageCounter.incrementAndGet(),
            sender = senderName,
            content = content,
            sentAt = Instant.now().toString()
        )
        // A message that failed to reach the server is kept only here and in the file, and it is
        // not retried.
        localMessages.getOrPut(groupId) { mutableListOf() }.add(msg)
        saveSocial()
        return Result.success(msg)
    }

    /**
     * Writes a hand-built JSON snapshot of the account name, friends and groups. Building it calls
     * groupsPage and friendsPage, so each save can make up to two more requests.
     */
    private fun saveSocial() {
        val file = socialFile() ?: return
        runCatching {
            file.parentFile?.mkdirs()
            val me = playerName()
            // Groups are read before friends, and friendsPage may still read the current file
            // before it is overwritten.
            val groups = groupsPage(null).getOrNull()?.items ?: emptyList()
            val friends = friendsPage(null).getOrNull()?.items ?: emptyList()
            val sb = StringBuilder()
            sb.appendLine("{")
            sb.appendLine("  \"account\": {\"username\": ${jsonString(me)}, \"signed_in\": true},")
            sb.appendLine("  \"friends\": [")
            friends.forEachIndexed { index, f ->
                val statusStr = f.status.name.lowercase()
                // These fields match what friendsPage reads from the file: "player", "since" and
                // "online".
                sb.append("    {\"player\": ${jsonString(f.player)}, \"kind\": \"friend\", \"since\": ${jsonString(f.since)}, \"online\": ${f.online}, \"status\": ${jsonString(statusStr)}}")
                if (index < friends.size - 1) sb.append(",")
                sb.appendLine()
            }
            sb.appendLine("  ],")
            sb.appendLine("  \"groups\": [")
            groups.forEachIndexed { index, g ->
                val msgs = localMessages[g.id]
                // The local cache takes priority over the summary's last message.
                val last = msgs?.lastOrNull() ?: g.lastMessage?.let { GroupMessage(1001L, it.sender, it.content, it.sentAt) }
                sb.appendLine("    {")
                sb.appendLine("      \"id\": ${g.id},")
                // A group with a null name is saved under the lounge's name.
                sb.appendLine("      \"name\": ${jsonString(g.name ?: "Gala Lounge")},")
                sb.appendLine("      \"members\": [${jsonString(me)}],")
                if (last != null) {
                    sb.appendLine("      \"last_message\": {\"content\": ${jsonString(last.content)}, \"sender\": ${jsonString(last.sender)}, \"sent_at\": ${jsonString(last.sentAt)}}")
                } else {
                    sb.appendLine("      \"last_message\": null")
                }
                sb.append("    }")
                if (index < groups.size - 1) sb.append(",")
                sb.appendLine()
            }
            sb.appendLine("  ]")
            sb.appendLine("}")
            // Replaces the whole file at once; a failure anywhere above is logged and leaves the
            // old file in place.
            file.writeText(sb.toString())
        }.onFailure { LOGGER.warn("Failed saving gala_social.json", it) }
    }

    /**
     * Gives a quoted, escaped JSON string literal to splice into the hand-built output.
     */
    private fun jsonString(value: String): String = json.encodeToString(String.serializer(), value)
}
