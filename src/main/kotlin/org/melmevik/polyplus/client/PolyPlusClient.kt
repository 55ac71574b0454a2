package org.melmevik.polyplus.client

import org.melmevik.polyplus.client.stats.PlaySessions
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.features.OnboardingTickHandler
import org.melmevik.polyplus.client.lobby.StartupSounds
import org.melmevik.polyplus.client.gui.PauseMenuPanel
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.pausescreen.PauseMediaHold
import org.melmevik.polyplus.client.gui.screens.settings.ArgentumSettingsPages
import org.melmevik.polyplus.client.gui.screens.settings.OneClientSettingsPages
import org.melmevik.polyplus.client.gui.screens.settings.SodiumSettingsPages
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.features.PylonRawInput
import org.melmevik.polyplus.client.serverapi.OneClientServerApi
import org.melmevik.polyplus.compat.GenderModCompat
import org.melmevik.polyplus.compat.WaveyCapesCompat
import org.melmevik.polyplus.compat.WWaypointsCompat
import org.melmevik.polyplus.client.features.GenericModNames
import org.melmevik.polyplus.client.features.BadMods
import org.melmevik.polyplus.client.features.JvmAdvisor
import org.melmevik.polyplus.client.features.AfkProfiler
import org.melmevik.polyplus.client.features.PerfTelemetry
import org.melmevik.polyplus.client.features.StartupTimeNotice
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.cosmetics.CosmeticWebSocketHandler
import org.melmevik.polyplus.client.cosmetics.CosmeticReconcileTickHandler
import org.melmevik.polyplus.client.cosmetics.CosmeticTrimTickHandler
import org.melmevik.polyplus.client.cosmetics.CosmeticWorldUnloadHandler
import org.melmevik.polyplus.client.cosmetics.WorldLoadCosmeticRefresh
import org.melmevik.polyplus.client.cosmetics.CosmeticPacketRemovalHandler
import org.melmevik.polyplus.client.cosmetics.PlayerInfoActionHandler
import org.melmevik.polyplus.client.cosmetics.WorldUnloadEventHandler
import org.melmevik.polyplus.client.cosmetics.moments.Moments
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.p2p.registerLaunchInviteJoin
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.party.Parties
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.client.ping.PartyPings
import org.melmevik.polyplus.events.WebSocketMessage
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.status.StatusPage
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The client's shared services and its start. PolyPlusEntrypoint calls [initialize] once, when
 * Fabric runs the client entrypoints; each part of the client is started from there.
 */
object PolyPlusClient {
    private val LOGGER = LogManager.getLogger("PolyPlus")

    /** Background work of every part; a failing job does not cancel the others. */
    @JvmField
    val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Lenient JSON for server answers and the client's own files. */
    @JvmField
    val JSON = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Mojang's web services, which the code names by their hosts, go where a setting points them
     * (`polyplus.minecraftservices.url`, `polyplus.sessionserver.url`, `polyplus.mojangapi.url`), if one does.
     */
    private val MOJANG_HOSTS = createClientPlugin("MojangHosts") {
        onRequest { request, _ ->
            val setting = when (request.url.host) {
                "api.minecraftservices.com" -> "polyplus.minecraftservices.url"
                "sessionserver.mojang.com" -> "polyplus.sessionserver.url"
                "api.mojang.com" -> "polyplus.mojangapi.url"
                else -> return@onRequest
            }
            val base = Url(System.getProperty(setting) ?: return@onRequest)
            request.url.protocol = base.protocol
            request.url.host = base.host
            request.url.port = base.port
        }
    }

    /**
     * The backend and web-service client. Bodies are JSON through [JSON]; statuses are the
     * callers' to read (they retry a 401 with a refreshed token), so a non-2xx answer doesn't throw.
     */
    @JvmField
    val HTTP = HttpClient(Java) {
        install(ContentNegotiation) { json(JSON) }
        install(MOJANG_HOSTS)
    }

    /** A cosmetics refresh asked for while one runs; the running one makes one more pass. */
    internal val cosmeticsRefreshQueued = AtomicBoolean(false)
    internal val cosmeticsRefreshInProgress = AtomicBoolean(false)

    @Volatile
    var initialized = false
        private set

    /**
     * Signs in to the backend (and reports the installed mods) once the player allows online
     * services, then opens the realtime connection; checks the installed mods against the
     * problem-mod list (BadMods). Runs at start and when the player consents.
     */
    fun startOnlineServices() {
        BadMods.checkAsync()
        if (PrivacyConsent.allowsOnlineServices()) SCOPE.launch {
            runCatching { PolyAuthorization.current() }
            P2PSessionManager.reconnect()
            PolyConnection.connect()
        }
    }

    fun initialize() {
        if (initialized) return
        initialized = true
        LOGGER.info("Starting PolyPlus")
        StartupSounds.prepare()
        OneClientServerApi.initialize()
        WWaypointsCompat.initialize()
        GenderModCompat.initialize()
        WaveyCapesCompat.register()
        StatusPage.start()
        StartupTimeNotice.register()
        JvmAdvisor.initialize()
        PerfTelemetry.initialize()
        AfkProfiler.initialize()
        GenericModNames.initialize()
        PylonRawInput.initialize()
        PlaySessions.initialize()
        PolyPlusControllers.initialize()
        // Each config loads its file when first touched; these two have no other reader at start.
        PolyPlusPauseConfig.tree
        PolyPlusCosmeticsConfig.tree
        PolyPlusOneConfigIntegration.register()
        Parties.initialize()
        FriendsRepository.earlyInitialize()
        GroupsRepository.earlyInitialize()
        PauseMenuPanel.register()
        ShellWidgetRegistry.registerBuiltIns()
        PauseMediaHold.initialize()
        SodiumSettingsPages.register()
        ArgentumSettingsPages.register()
        OneClientSettingsPages.register()
        PolyPlusCommands.register()
        OnboardingTickHandler().register()
        SCOPE.launch { loadLegalDocuments() }
        P2PSessionManager.start()
        startOnlineServices()
        registerLaunchInviteJoin()
        CosmeticTrimTickHandler.register()
        CosmeticReconcileTickHandler.register()
        CosmeticWorldUnloadHandler.register()
        CosmeticWebSocketHandler.register()
        WorldLoadCosmeticRefresh().register()
        WorldUnloadEventHandler().register()
        PlayerInfoActionHandler().register()
        CosmeticPacketRemovalHandler.register()
        PetManager.register()
        eventHandler { event: WebSocketMessage -> PartyPings.handle(event.packet) }.register()
        Moments.initialize()
        refreshCosmetics()
    }

    /** Loads the cosmetic catalogue and the player's cosmetics in the background, once online services are allowed. */
    fun refreshCosmetics() {
        if (!PrivacyConsent.allowsOnlineServices()) return
        cosmeticsRefreshQueued.set(true)
        if (!cosmeticsRefreshInProgress.compareAndSet(false, true)) return
        cosmeticsRefreshQueued.set(false)
        SCOPE.launch { refreshCosmeticsLoop() }
    }

    /** Loads the cosmetics unless the catalogue and the player's cosmetics are listed already. */
    fun refreshCosmeticsIfNeeded() {
        if (!CosmeticCatalog.isCatalogListed() || !CosmeticCatalog.isOwnershipListed()) refreshCosmetics()
    }

    internal suspend fun refreshCosmeticsInternal() {
        CosmeticLoadProgress.onStarted()
        val loaded = try {
            CosmeticCatalog.loadCatalog()
        } catch (e: Exception) {
            CosmeticLoadProgress.onFailed(e)
            throw e
        }
        if (!loaded) CosmeticLoadProgress.onFailed(IllegalStateException("the cosmetic catalog was refused"))
        CosmeticCatalog.refreshPlayer().onFailure {
            CosmeticLoadProgress.onFailed(it)
            LOGGER.warn("Could not load the player's cosmetics", it)
        }.onSuccess {
            // What the player wears is shown: their pet in the world joined.
            ClientPlatform.runOnMain { CosmeticSync.applyLocalActiveFromCatalog() }
        }
    }
}
