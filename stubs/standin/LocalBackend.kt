// Stand-in for the mod's backend (PolyPlusConfig.apiUrl), which this machine lacks: a local HTTP
// server that signs accounts in after checking their join with the session server (the
// SessionServer stand-in), hands out bearer and refresh tokens, and keeps what signed-in clients
// upload, each account's links to other services, its social graph (SocialRoutes, also served as the Gala social service's by GalaSocialRoutes), group rooms (GroupRoutes), timed events (EventsRoutes), skin library (SkinRoutes) and outfits (OutfitRoutes), with a stand-in for Discord's consent page
// (/discord/consent) that records a link when opened, the realtime websocket (RealtimeServer) and parties (PartyRoutes); it sells
// the cosmetics published to it (a bundle zip each, listed at /cosmetics or found by id; the store lists them at /store/cosmetics, unpriced, and features no bundle), keeps what each account owns and wears
// (/account/cosmetics; equipping at /account/cosmetics/equipped, told to the others online), the set bonuses it offers (previewed at /bonuses/preview) and those each account discovered, and serves the bundles' files at /asset/<sha-256>. Run `main` and start the client with the settings it prints to point it here: it publishes legal documents (version 1) and writes the user's Gala account (gala_account.json, its token known to GalaSocialRoutes) into the game folder that polyplus.gameDir names.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LocalBackend(private val sessionServerUrl: String?, port: Int = 0) : AutoCloseable {
    /** One upload from a signed-in account: the path, its query and its body. */
    class Upload(val path: String, val account: UUID, val query: String?, val body: ByteArray)

    private val tokens = ConcurrentHashMap<String, UUID>()
    private val refreshTokens = ConcurrentHashMap<String, UUID>()
    private val http = HttpClient.newHttpClient()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val uploads = CopyOnWriteArrayList<Upload>()

    /** Each account's linked services, as the JSON objects /account/links lists. */
    private val links = ConcurrentHashMap<UUID, MutableList<String>>()
    private val consents = ConcurrentHashMap<String, UUID>()

    /** The consent pages handed out, in order, for the player (or a test) to open. */
    val consentPages = CopyOnWriteArrayList<String>()

    /** The cosmetics published, as their listing JSON by id; [listedCosmetics] are in the public listing. */
    private val cosmetics = ConcurrentHashMap<Int, String>()
    private val listedCosmetics = ConcurrentHashMap.newKeySet<Int>()
    private val emoteIds = ConcurrentHashMap.newKeySet<Int>()
    private val ownedCosmetics = ConcurrentHashMap<UUID, MutableSet<Int>>()

    /** The set bonuses offered: the cosmetics each needs worn together, and its effect bundle's hash. */
    private val bonusSets = ConcurrentHashMap<Int, Pair<Set<Int>, String>>()

    /** The set bonuses each account discovered, as the JSON objects /account/bonuses/discovered lists. */
    private val discoveredBonuses = ConcurrentHashMap<UUID, MutableList<String>>()

    /** The files served at /asset/<name>. */
    val assetDir: Path = Files.createTempDirectory("polyplus-backend-assets").also { it.toFile().deleteOnExit() }

    /** The legal documents the backend publishes at /legal, as JSON; none until set. */
    @Volatile
    var legalDocuments: String? = null
    /** The servers the backend features at /servers/featured, as a JSON list. */
    @Volatile
    var featuredServers = "[]"
    val url: String get() = "http://localhost:${server.address.port}"

    /** The websocket (PolyConnection's `polyplus.websocket.url`), on its own port. */
    val realtime = RealtimeServer({ token -> token?.let { tokens[it] } }) { id -> cosmetics[id]?.takeIf { id in emoteIds } }

    /** Parties and party invites (PartyRoutes), pushed over [realtime]. */
    val parties = PartyRoutes(server, realtime, ::account)
        .also { realtime.parties = it }

    /** Status, friend requests, friends and blocks (SocialRoutes). */
    val social = SocialRoutes(server, ::account, realtime)

    /** The Gala social service (GalaSocialRoutes): the account's friends from [social]'s friendships, and direct messages. */
    val galaSocial = GalaSocialRoutes(server, social::friendsOf, realtime::shownStatus) { galaAccounts.playerOf(it) }

    /** Group rooms (GroupRoutes). */
    val groups = GroupRoutes(server, ::account) { exchange, me -> chatIdentities.actingAs(exchange, me) }

    /** Timed events and their slot claims (EventsRoutes). */
    val events = EventsRoutes(server, ::account)

    /** Each account's skin library (SkinRoutes); textures are on Mojang's host (the session server here). */
    val skins = SkinRoutes(server, ::account, sessionServerUrl ?: "http://textures.minecraft.net")

    /** Saved outfits and the active one (OutfitRoutes). */
    val outfits = OutfitRoutes(server, ::account, realtime, { account, id -> id in ownedCosmetics[account].orEmpty() }, skins::skinOf)

    /** Party voice rooms' tokens and party voice passes (VoiceRoutes), and Epic's services for the clients' EOS SDK (EosRelay). */
    val voice = VoiceRoutes(server, parties, ::account) { url }
    val relay = EosRelay({ token -> tokens[token]?.let { productUserIdOf(it.toString()) } }, voice::admits)

    /** Invites into hosted worlds (SessionsRoutes), told over [realtime]. */
    val sessions = SessionsRoutes(server, realtime, ::account)

    /** Requests to join a party member's hosted world (JoinRequestRoutes), which its host allows (an invite into [sessions]) or denies. */
    val joinRequests = JoinRequestRoutes(server, realtime, parties, sessions, ::account)

    /** Who may chat as whom, and Special Chat targets (ChatIdentityRoutes). */
    val chatIdentities = ChatIdentityRoutes(server, ::account)

    /** The Gala accounts service (GalaAccountRoutes): browser sign-in, the signed-in account and its balance. */
    val galaAccounts = GalaAccountRoutes(server) { url }

    /** The store's product pages, checkout (orders stay unpaid), purchase history and gift codes (StoreRoutes). */
    val shop = StoreRoutes(server, ::account, cosmetics::get, { ownedCosmetics[it].orEmpty() }, ::grantCosmetic) { url }

    init {
        realtime.friendsOf = social::friendsOf
        realtime.statusOf = social::statusOf
    }

    init {
        server.createContext("/auth/login") { exchange -> exchange.use { login(it) } }
        server.createContext("/auth/refresh") { exchange -> exchange.use { refresh(it) } }
        server.createContext("/legal") { exchange -> exchange.use { legal(it) } }
        server.createContext("/servers/featured") { exchange -> exchange.use { featured(it) } }
        for (path in UPLOADS) server.createContext(path) { exchange -> exchange.use { upload(it) } }
        server.createContext("/account/links") { exchange -> exchange.use { links(it) } }
        server.createContext("/discord/consent") { exchange -> exchange.use { consent(it) } }
        server.createContext("/cosmetics") { exchange -> exchange.use { cosmetics(it) } }
        server.createContext("/account/cosmetics") { exchange -> exchange.use { accountCosmetics(it) } }
        server.createContext("/store") { exchange -> exchange.use { store(it) } }
        server.createContext("/asset/") { exchange -> exchange.use { asset(it) } }
        server.createContext("/account/bonuses/discovered") { exchange ->
            exchange.use {
                val account = account(it) ?: return@use it.sendResponseHeaders(401, -1)
                answer(it, discoveredBonuses[account].orEmpty().joinToString(",", "[", "]"))
            }
        }
        server.createContext("/bonuses/preview") { exchange -> exchange.use { previewBonuses(it) } }
        server.createContext("/account/shared-emote-privacy") { exchange -> exchange.use { sharedEmotePrivacy(it) } }
        server.start()
    }

    private fun login(exchange: HttpExchange) {
        val body = json(exchange)
        val id = UUID.fromString(body.getValue("uuid").jsonPrimitive.content)
        val name = URLEncoder.encode(body.getValue("username").jsonPrimitive.content, Charsets.UTF_8)
        val serverId = URLEncoder.encode(body.getValue("server_id").jsonPrimitive.content, Charsets.UTF_8)
        if (sessionServerUrl != null) {
            val check = HttpRequest.newBuilder(URI("$sessionServerUrl/session/minecraft/hasJoined?username=$name&serverId=$serverId")).build()
            val answer = http.send(check, HttpResponse.BodyHandlers.ofString())
            val joined = answer.statusCode() == 200 &&
                Json.parseToJsonElement(answer.body()).jsonObject["id"]?.jsonPrimitive?.content == id.toString().replace("-", "")
            if (!joined) return exchange.sendResponseHeaders(401, -1)
        }
        issue(exchange, id)
    }

    private fun refresh(exchange: HttpExchange) {
        val id = refreshTokens.remove(json(exchange)["refresh_token"]?.jsonPrimitive?.content)
            ?: return exchange.sendResponseHeaders(401, -1)
        tokens.values.removeIf { it == id }
        issue(exchange, id)
    }

    private fun issue(exchange: HttpExchange, id: UUID) {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        tokens[token] = id
        refreshTokens[refreshToken] = id
        answer(exchange, """{"token":"$token","refresh_token":"$refreshToken"}""")
    }

    private fun legal(exchange: HttpExchange) {
        answer(exchange, legalDocuments ?: return exchange.sendResponseHeaders(404, -1))
    }

    private fun featured(exchange: HttpExchange) {
        answer(exchange, featuredServers)
    }

    private fun upload(exchange: HttpExchange) {
        val account = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        uploads += Upload(exchange.requestURI.path, account, exchange.requestURI.rawQuery, exchange.requestBody.readBytes())
        exchange.sendResponseHeaders(204, -1)
    }

    /** GET lists the account's links, POST /discord starts linking Discord, DELETE /{provider} unlinks. */
    private fun links(exchange: HttpExchange) {
        val account = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val provider = exchange.requestURI.path.removePrefix("/account/links").trim('/')
        val own = links.computeIfAbsent(account) { CopyOnWriteArrayList() }
        val answer = when (exchange.requestMethod) {
            "GET" -> own.joinToString(",", "[", "]")
            "POST" -> UUID.randomUUID().toString().let { state ->
                consents[state] = account
                consentPages += "$url/discord/consent?state=$state"
                """{"url":"${consentPages.last()}"}"""
            }
            "DELETE" -> {
                own.removeIf { Json.parseToJsonElement(it).jsonObject["provider"]?.jsonPrimitive?.content == provider }
                return exchange.sendResponseHeaders(204, -1)
            }
            else -> return exchange.sendResponseHeaders(405, -1)
        }
        answer(exchange, answer)
    }

    /** The player allowed the link on the consent page (opened with ?state=...&username=...). */
    private fun consent(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val account = consents.remove(query["state"]) ?: return exchange.sendResponseHeaders(404, -1)
        val own = links.computeIfAbsent(account) { CopyOnWriteArrayList() }
        own.removeIf { "\"provider\":\"discord\"" in it }
        own += """{"provider":"discord","provider_user_id":"${UUID.randomUUID()}","username":"${query["username"].orEmpty()}","linked_at":"${java.time.Instant.now()}"}"""
        exchange.sendResponseHeaders(204, -1)
    }

    /**
     * Publishes [bundle] (a cosmetic's zip) as cosmetic [id], replacing an earlier one; an unlisted
     * cosmetic is found only by id. Returns the bundle's SHA-256, which names its file at /asset/.
     */
    fun publishCosmetic(id: Int, type: String, name: String, slot: String, bundle: ByteArray, listed: Boolean = true): String {
        val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle))
        Files.write(assetDir.resolve(hash), bundle)
        cosmetics[id] = """{"id":$id,"type":"$type","name":"$name","slots":["$slot"],"hash":"$hash","url":"$url/asset/$hash"}"""
        if (listed) listedCosmetics += id else listedCosmetics -= id
        if (type == "emote") emoteIds += id else emoteIds -= id
        return hash
    }

    /** Takes cosmetic [id] off sale: out of the listing and out of everyone's ownership. */
    fun withdrawCosmetic(id: Int) {
        cosmetics.remove(id)
        listedCosmetics -= id
        ownedCosmetics.values.forEach { it -= id }
        realtime.equipped.values.forEach { worn -> worn.values.removeIf { it == id } }
    }

    /** Gives [account] cosmetic [id], worn in [slot] when one is given. */
    fun grantCosmetic(account: UUID, id: Int, slot: String? = null) {
        ownedCosmetics.computeIfAbsent(account) { ConcurrentHashMap.newKeySet() } += id
        if (slot != null) realtime.equipped.computeIfAbsent(account) { ConcurrentHashMap() }[slot] = id
    }

    /** [account] discovers set bonus [id]: it is listed from now on, and the account is told over the websocket. */
    fun discoverBonus(account: UUID, id: Int, name: String, cosmeticIds: List<Int>) {
        val ids = cosmeticIds.joinToString(",", "[", "]")
        discoveredBonuses.computeIfAbsent(account) { CopyOnWriteArrayList() } +=
            """{"bonus_id":$id,"name":"$name","cosmetic_ids":$ids,"discovered_at":"${java.time.Instant.now()}"}"""
        kotlinx.coroutines.runBlocking {
            realtime.send(account, Json.parseToJsonElement("""{"type":"bonus_discovered","bonus_id":$id,"name":"$name","cosmetic_ids":$ids}""").jsonObject)
        }
    }

    /** Offers set bonus [id]: wearing all of [cosmeticIds] grants it; [bundle] is its effect, served at /asset/. */
    fun defineBonus(id: Int, cosmeticIds: Set<Int>, bundle: ByteArray) {
        val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle))
        Files.write(assetDir.resolve(hash), bundle)
        bonusSets[id] = cosmeticIds to hash
    }

    /** GET /bonuses/preview?cosmetic_ids=1,2 lists the set bonuses wearing those cosmetics together grants; no ids is a bad request. */
    private fun previewBonuses(exchange: HttpExchange) {
        if (account(exchange) == null) return exchange.sendResponseHeaders(401, -1)
        val ids = exchange.requestURI.query.orEmpty().substringAfter("cosmetic_ids=").split(',').mapNotNull { it.toIntOrNull() }.toSet()
        if (ids.isEmpty()) return exchange.sendResponseHeaders(400, -1)
        val granted = bonusSets.entries.filter { (_, set) -> ids.containsAll(set.first) }.sortedBy { it.key }
        answer(exchange, granted.joinToString(",", "[", "]") { (id, set) -> """{"id":$id,"hash":"${set.second}","url":"$url/asset/${set.second}"}""" })
    }

    /** GET /cosmetics lists the listed ones; GET /cosmetics/definitions?ids=1,2 finds any by id (signed in). */
    private fun cosmetics(exchange: HttpExchange) {
        val ids = when (exchange.requestURI.path.trimEnd('/')) {
            "/cosmetics" -> listedCosmetics.toList()
            "/cosmetics/definitions" -> {
                if (account(exchange) == null) return exchange.sendResponseHeaders(401, -1)
                exchange.requestURI.query.orEmpty().substringAfter("ids=").split(',').mapNotNull { it.toIntOrNull() }
            }
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        answer(exchange, ids.sorted().mapNotNull(cosmetics::get).joinToString(",", """{"contents":[""", "]}"))
    }

    /**
     * GET /store/cosmetics?page=1&page_size=100 lists the listed cosmetics as store items (each with its
     * variants, by id; this store has no prices), only those of the given types with &types=hat,cape; GET /store/bundles/featured: none is featured (204).
     */
    private fun store(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        if (path == "/store/bundles/featured") return exchange.sendResponseHeaders(204, -1)
        if (path != "/store/cosmetics") return exchange.sendResponseHeaders(404, -1)
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 100
        val types = query["types"]?.split(',')?.toSet()
        val items = listedCosmetics.sorted().mapNotNull(cosmetics::get).map { Json.parseToJsonElement(it).jsonObject }
            .filter { types == null || it["type"]?.jsonPrimitive?.content in types }.map { item ->
            val variants = item["variants"]?.jsonArray.orEmpty().map { it.jsonObject.getValue("id") }.ifEmpty { listOf(item.getValue("id")) }
            """{"id":${item["id"]},"type":${item["type"]},"name":${item["name"]},"variants":${variants.joinToString(",", "[", "]") { """{"id":$it}""" }}}"""
        }
        val pages = maxOf(1, (items.size + size - 1) / size)
        val shown = items.drop((page - 1) * size).take(size)
        answer(exchange, """{"results":${shown.joinToString(",", "[", "]")},"pagination":{"page":$page,"total_pages":$pages}}""")
    }

    private fun accountCosmetics(exchange: HttpExchange) {
        val account = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        if (exchange.requestURI.path.trimEnd('/') == "/account/cosmetics/equipped") return equip(exchange, account)
        val owned = ownedCosmetics[account].orEmpty().sorted().mapNotNull(cosmetics::get).joinToString(",", "[", "]")
        val emotes = ownedCosmetics[account].orEmpty().filter { it in emoteIds }.sorted().mapNotNull(cosmetics::get).joinToString(",", "[", "]")
        val worn = realtime.equipped[account].orEmpty().entries.joinToString(",", "{", "}") { (slot, id) -> "\"$slot\":$id" }
        val particle = realtime.particleColors[account]?.let { ""","particle_color":$it""" }.orEmpty()
        answer(exchange, """{"cosmetics":$owned,"emotes":$emotes,"equipped":$worn$particle}""")
    }

    /**
     * PATCH /account/cosmetics/equipped {"equipped":{"hat":12,"cape":null}}: puts owned cosmetics on in
     * slots they allow, or takes them off (null); the other slots stay. Everyone else online is told.
     */
    private fun equip(exchange: HttpExchange, account: UUID) {
        if (exchange.requestMethod != "PATCH") return exchange.sendResponseHeaders(405, -1)
        val changes = (json(exchange)["equipped"] as? JsonObject ?: return exchange.sendResponseHeaders(400, -1))
            .mapValues { (_, id) -> (id as? JsonPrimitive)?.content?.toIntOrNull() }
        val owned = ownedCosmetics[account].orEmpty()
        for ((slot, id) in changes) {
            if (id == null) continue
            if (id !in owned) return exchange.sendResponseHeaders(403, -1)
            val slots = cosmetics[id]?.let { Json.parseToJsonElement(it).jsonObject["slots"]?.jsonArray }.orEmpty()
            if (slots.none { it.jsonPrimitive.content == slot }) return exchange.sendResponseHeaders(400, -1)
        }
        val worn = realtime.equipped.computeIfAbsent(account) { ConcurrentHashMap() }
        for ((slot, id) in changes) if (id == null) worn.remove(slot) else worn[slot] = id
        exchange.sendResponseHeaders(204, -1)
        kotlinx.coroutines.runBlocking { for ((slot, id) in changes) realtime.cosmeticEquipped(account, slot, id) }
    }

    private fun asset(exchange: HttpExchange) {
        val file = assetDir.resolve(exchange.requestURI.path.removePrefix("/asset/")).normalize()
        if (!file.startsWith(assetDir) || !Files.isRegularFile(file)) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, Files.size(file))
        Files.copy(file, exchange.responseBody)
    }

    private fun account(exchange: HttpExchange): UUID? =
        tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]


    /** GET answers who may ask the account for a duo emote (friends unless set), PUT sets it. */
    private fun sharedEmotePrivacy(exchange: HttpExchange) {
        val account = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        if (exchange.requestMethod == "PUT") {
            realtime.sharedEmotePrivacy[account] = json(exchange).getValue("privacy").jsonPrimitive.content
            return exchange.sendResponseHeaders(204, -1)
        }
        answer(exchange, """{"privacy":"${realtime.sharedEmotePrivacy[account] ?: "friends"}"}""")
    }

    /** Drops every bearer token, as when they expire. */
    fun expireTokens() = tokens.clear()

    private fun json(exchange: HttpExchange) =
        Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject

    override fun close() {
        realtime.close()
        relay.close()
        server.stop(0)
    }

    companion object {
        private val UPLOADS = listOf("/account/mods", "/account/perf")

        /** Starts the session server and the backend; the user is the one the client's settings name, and a second player is for a second client. */
        @JvmStatic
        fun main(args: Array<String>) {
            val session = SessionServer(args.getOrNull(1)?.toInt() ?: 0)
            // The user, with an access token of its own when none is set (Mojang's services know an account by it).
            val user = net.minecraft.client.User.fromSettings().let { if (it.getAccessToken().isNotEmpty()) it else net.minecraft.client.User(it.getName(), it.getProfileId(), UUID.randomUUID().toString()) }
            session.addAccount(user.getName(), user.getProfileId()!!, user.getAccessToken())
            // A second signed-in player (the user's name and 2) for a second client: parties, hosting and join requests.
            val second = "${user.getName()}2".let { net.minecraft.client.User(it, UUID.nameUUIDFromBytes("OfflinePlayer:$it".toByteArray()), UUID.randomUUID().toString()) }
            session.addAccount(second.getName(), second.getProfileId()!!, second.getAccessToken())
            val backend = LocalBackend(session.url, args.getOrNull(0)?.toInt() ?: 0)
            print("-Dpolyplus.eos.relay=${backend.relay.address} ")
            // The terms and the privacy policy the player consents to, at the backend's /legal/terms and /legal/privacy.
            backend.legalDocuments = """{"version":"1","termsUrl":"legal/terms","privacyUrl":"legal/privacy"}"""
            // Each <type>-<name>.zip in the polyplus.backend.cosmetics folder is a cosmetic the user owns.
            val bundles = System.getProperty("polyplus.backend.cosmetics")?.let { Path.of(it).toFile().listFiles() }.orEmpty()
            for ((index, file) in bundles.filter { it.name.endsWith(".zip") }.sortedBy { it.name }.withIndex()) {
                val type = file.name.substringBefore('-')
                backend.publishCosmetic(index + 1, type, file.nameWithoutExtension.substringAfter('-'), type, file.readBytes())
                backend.grantCosmetic(user.getProfileId()!!, index + 1)
            }
            // The user's friends, named in polyplus.backend.friends (comma separated): accounts the session server knows.
            for (name in System.getProperty("polyplus.backend.friends").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val friend = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
                session.addAccount(name, friend, UUID.randomUUID().toString())
                backend.social.befriend(user.getProfileId().toString(), friend.toString())
            }
            // This December's advent calendar: a door a day from the 1st to the 24th, each open on its own day (UTC).
            val december = java.time.LocalDate.of(java.time.LocalDate.now(java.time.ZoneOffset.UTC).year, 12, 1)
            fun dayStart(day: Int) = december.withDayOfMonth(day).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
            backend.events.events += EventsRoutes.Event(1, "Advent", dayStart(1), dayStart(26), (1..24).map { day ->
                EventsRoutes.Slot(december.withDayOfMonth(day).toString(), dayStart(day), dayStart(day + 1), EventsRoutes.Reward("coupon", name = "Door $day"))
            })
            // The user's Gala account: for the browser sign-in's page, and signed in as the launcher keeps it in the game
            // folder (polyplus.gameDir); its token is good for the Gala accounts and social services alike.
            val gala = backend.galaAccounts.addAccount(user.getName(), player = user.getProfileId())
            val galaToken = backend.galaAccounts.signIn(gala)
            val gameDir = Files.createDirectories(Path.of(System.getProperty("polyplus.gameDir", "run")))
            Files.writeString(gameDir.resolve("gala_account.json"), """{"id":"${gala.id}","username":"${user.getName()}","token":"$galaToken"}""")
            val settings = "-Dpolyplus.api.url=${backend.url} -Dpolyplus.sessionserver.url=${session.url} -Dpolyplus.minecraftservices.url=${session.url} -Dpolyplus.mojangapi.url=${session.url} -Dpolyplus.websocket.url=${backend.realtime.url} -Dpolyplus.accounts.url=${backend.url} -Dpolyplus.gala.social.url=${backend.url}"
            println("$settings -Dpolyplus.user.token=${user.getAccessToken()}")
            // The second player's settings on a line of their own, its game folder `<gameDir>2` holding its Gala account.
            val secondGala = backend.galaAccounts.addAccount(second.getName(), player = second.getProfileId())
            val secondDir = Files.createDirectories(Path.of("${gameDir}2"))
            Files.writeString(secondDir.resolve("gala_account.json"), """{"id":"${secondGala.id}","username":"${second.getName()}","token":"${backend.galaAccounts.signIn(secondGala)}"}""")
            println("-Dpolyplus.eos.relay=${backend.relay.address} $settings -Dpolyplus.gameDir=$secondDir -Dpolyplus.user.name=${second.getName()} -Dpolyplus.user.uuid=${second.getProfileId()} -Dpolyplus.user.token=${second.getAccessToken()}")
        }
    }
}

/** Answers [exchange] with 200 and the JSON text [json]; the backend and its route files share it. */
internal fun answer(exchange: HttpExchange, json: String) {
    val bytes = json.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
