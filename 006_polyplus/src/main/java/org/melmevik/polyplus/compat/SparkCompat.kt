/*
 * Drives the spark profiler from the client through reflection. It finds spark's client-side
 * platform object, runs profiler and health commands on it through a command sender, and reports
 * the upload links that come back. The platform is looked up from an Ornithe plugin instance
 * first, then the Fabric client command tree, then spark's API provider, and it is cached only
 * when its type reads CLIENT. After a command is sent, a coroutine polls spark's activity log
 * every half second until a url or file entry appears or a deadline passes; the proxied sender can
 * end the same run early when a message carries a link. Completion updates profile or
 * healthRunning, stores the link in ready, copies it to the clipboard and shows a notice on the
 * main thread.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.notifications.v1.NotificationAction
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

object SparkCompat {
    const val SHORT_PROFILE_SECONDS = 30
    const val LONG_PROFILE_SECONDS = 120

    private const val PROVIDER = "me.lucko.spark.api.SparkProvider"
    private const val API = "me.lucko.spark.common.api.SparkApi"
    private const val PLATFORM = "me.lucko.spark.common.SparkPlatform"
    private const val WINDOW = "me.lucko.spark.api.statistic.StatisticWindow$"
    private const val ORNITHE_CLIENT = "me.lucko.spark.ornithe.plugin.OrnitheClientSparkPlugin"

    /**
     * Tried in order by fabricPlatform; each class must expose a static getActiveDispatcher for
     * the lookup to get past it.
     */
    private val CLIENT_COMMANDS = listOf(
        "net.fabricmc.fabric.api.client.command.v2.ClientCommands",
        "net.fabricmc.fabric.api.client.command.v2.ClientCommandManager",
    )

    private const val CLIENT_COMMAND = "sparkc"
    /**
     * After a failed lookup, platform() returns null without searching again until this many
     * milliseconds have passed.
     */
    private const val LOOKUP_RETRY_MILLIS = 2_000L
    private const val WATCH_MILLIS = 500L
    /**
     * Added to the profile length when the watcher deadline is built; it is used there as whole
     * seconds (3).
     */
    private const val START_GRACE_MILLIS = 3_000L
    private const val UPLOAD_LIMIT_MILLIS = 120_000L
    private const val HEALTH_LIMIT_MILLIS = 60_000L
    private const val PROFILER_ACTIVITY = "Profiler"
    private const val HEALTH_ACTIVITY = "Health report"
    private const val SENDER = "me.lucko.spark.common.command.sender.CommandSender"
    private const val SENDER_NAME = "Gala Client"

    private val SPARK_LINK = Regex("https://spark\\.lucko\\.me/[A-Za-z0-9]+")

    /**
     * Reflected methods keyed by receiver class name, method name and argument count; filled by
     * call.
     */
    private val methods = ConcurrentHashMap<String, Method>()
    /**
     * Statistic window enum constants keyed by "type.name"; filled by window.
     */
    private val windows = ConcurrentHashMap<String, Any>()

    /**
     * Evaluated once, so a provider class that becomes loadable later is not noticed.
     */
    val installed: Boolean by lazy { Reflect.find(PROVIDER) != null }

    @Volatile
    var profile: SparkProfile = SparkProfile.Idle
        private set

    @Volatile
    var lastProfileUrl: String? = null
        private set

    @Volatile
    var lastHealthUrl: String? = null
        private set

    @Volatile
    var healthRunning: Boolean = false
        private set

    /**
     * Latest finished link, set by finished or healthFinished; openReady opens it once and clears
     * it.
     */
    @Volatile
    var ready: SparkLink? = null
        private set

    @Volatile
    private var watcher: Job? = null

    @Volatile
    private var clientPlatform: Any? = null

    /**
     * Platform paired with the API object built for it; api reuses the second value only while the
     * first is the same instance.
     */
    @Volatile
    private var clientApi: Pair<Any, Any>? = null

    @Volatile
    private var lastLookup: Long = 0

    /**
     * Calls platform(), so this can stay false for up to two seconds after a failed lookup even
     * once spark is reachable.
     */
    val available: Boolean get() = installed && platform() != null

    fun openReady() {
        val link = ready ?: return
        ready = null
        ClientPlatform.openUri(link.url)
    }

    /**
     * Runs the platform lookup ahead of time; it does nothing once a client platform is cached.
     */
    fun warm() {
        if (!installed || clientPlatform != null) return
        platform()
    }

    /**
     * CPU values are null when the API object cannot be built; server figures are gathered only
     * when singleplayer is true.
     */
    fun stats(singleplayer: Boolean): SparkStats? {
        if (!installed) return null
        val platform = platform() ?: return null
        val api = api(platform)
        val process = api?.let { cpu(it, "cpuProcess") }
        val system = api?.let { cpu(it, "cpuSystem") }
        val server = if (singleplayer) serverStats() else null
        return SparkStats(process, system, server)
    }

    fun busy(): Boolean {
        val platform = platform() ?: return false
        // Any reflection failure counts as not busy.
        return runCatching { activeForeground(platform) }.getOrDefault(false)
    }

    fun startProfile(seconds: Int): Boolean {
        // Refuses while a run is still in progress, so only one profile watcher drives profile at
        // a time.
        if (profile is SparkProfile.Running || profile is SparkProfile.Uploading) return false
        val platform = platform() ?: return false
        return runCatching {
            // A foreground sampler is already running, so a second start would clash with it;
            // background samplers do not block.
            if (activeForeground(platform)) return false
            val sender = sender(platform) ?: return false
            // Taken before the command is sent, so log entries written by that command are not
            // older than the cutoff the watcher uses.
            val started = System.currentTimeMillis()
            call(
                platform, "executeCommand", sender, arrayOf("profiler", "start", "--timeout", seconds.toString()),
            )
            profile = SparkProfile.Running(started, seconds)
            watch(platform, started, seconds)
            true
        }.getOrDefault(false)
    }

    fun stopProfile(): Boolean {
        val platform = platform() ?: return false
        return runCatching {
            if (!activeForeground(platform)) return false
            val sender = sender(platform) ?: return false
            // Keeps the original start time as the log cutoff; if no run was recorded, only
            // entries from now on count.
            val since = (profile as? SparkProfile.Running)?.startedAt ?: System.currentTimeMillis()
            profile = SparkProfile.Uploading
            call(platform, "executeCommand", sender, arrayOf("profiler", "stop"))
            // A stop without a live watcher, for example a run started elsewhere, gets its own
            // watcher; with seconds 0 its deadline is 123 s after since.
            if (watcher?.isActive != true) watch(platform, since, 0)
            true
        }.getOrDefault(false)
    }

    fun healthReport(): Boolean {
        if (healthRunning) return false
        val platform = platform() ?: return false
        return runCatching {
            val sender = sender(platform) ?: return false
            val since = System.currentTimeMillis()
            // Set before the command runs so a link that reaches the proxied sender during
            // executeCommand is accepted by healthFinished.
            healthRunning = true
            call(platform, "executeCommand", sender, arrayOf("health", "upload"))
            watchHealth(platform, since)
            true
        }.getOrElse {
            healthRunning = false
            false
        }
    }

    fun copy(text: String) {
        // The clipboard is only touched on the main thread; failures there are dropped.
        ClientPlatform.runOnMain {
            @Suppress("DEPRECATION")
            runCatching { Minecraft.getInstance().keyboardHandler.setClipboard(text) }
        }
    }

    // Prefer spark's own command sender, falling back to a proxied one.
    private fun sender(platform: Any): Any? {
        val plugin = call(platform, "getPlugin") ?: return null
        @Suppress("UNCHECKED_CAST")
        val stream = call(plugin, "getCommandSenders") as? Stream<Any?>
        // Links reach senderLink only when the proxy is used; with spark's own sender, completion
        // depends on the activity-log watcher alone.
        return stream?.findFirst()?.orElse(null) ?: menuSender
    }

    /**
     * Last fallback in platform(): the platform field of spark's API provider instance.
     */
    private fun providerPlatform(): Any? {
        val provider = Class.forName(PROVIDER).getMethod("get").invoke(null) ?: return null
        return field(provider, "platform")
    }

    private fun watch(platform: Any, startedAt: Long, seconds: Int) {
        watcher = PolyPlusClient.SCOPE.launch look@{
            // For a 30 second profile: 30 + 3 = 33 s, so 33,000 + 120,000 ms puts the deadline 153
            // s after startedAt.
            val deadline = startedAt + (seconds + START_GRACE_MILLIS / 1000) * 1_000L + UPLOAD_LIMIT_MILLIS
            while (isActive) {
                delay(WATCH_MILLIS)
                val active = runCatching { profile }.getOrNull() ?: return@look
                // Stops quietly once another path has moved profile to Done or Idle.
                if (active !is SparkProfile.Running && active != SparkProfile.Uploading) return@look
                // Lookup errors count as nothing found yet, so polling carries on until the
                // deadline.
                val found = runCatching { result(platform, startedAt, PROFILER_ACTIVITY) }.getOrNull()
                when (found) {
                    is Result.Url -> return@look finished(found.value)
                    is Result.File -> return@look failed("Saved locally")
                    null -> if (System.currentTimeMillis() > deadline) {
                        return@look failed("Spark did not finish")
                    }
                }
            }
        }
    }

    private fun watchHealth(platform: Any, since: Long) {
        PolyPlusClient.SCOPE.launch {
            val deadline = since + HEALTH_LIMIT_MILLIS
            while (isActive) {
                delay(WATCH_MILLIS)
                // healthFinished or healthFailed has already cleared the flag, so this loop ends.
                if (!healthRunning) return@launch
                when (val found = runCatching { result(platform, since, HEALTH_ACTIVITY) }.getOrNull()) {
                    is Result.Url -> return@launch healthFinished(found.value)
                    is Result.File -> return@launch healthFailed("Spark did not finish")
                    null -> if (System.currentTimeMillis() > deadline) {
                        return@launch healthFailed("Spark did not finish")
                    }
                }
            }
        }
    }

    /**
     * Synchronized with healthFinished; the flag check lets only the first outcome for a report
     * take effect.
     */
    @Synchronized
    private fun healthFailed(message: String) {
        if (!healthRunning) return
        healthRunning = false
        ClientPlatform.runOnMain { runCatching { SocialErrors.emit(message) } }
    }

    /**
     * Called from the proxy's sendMessage with the first link found in a message.
     */
    private fun senderLink(url: String) {
        when {
            // A profile that is running or uploading takes the link before a health report does;
            // the watcher is cancelled so it cannot fail the run afterwards.
            profile is SparkProfile.Running || profile == SparkProfile.Uploading -> {
                watcher?.cancel()
                finished(url)
            }

            healthRunning -> healthFinished(url)
        }
    }

    @Synchronized
    internal fun healthFinished(url: String) {
        if (!healthRunning) return
        healthRunning = false
        lastHealthUrl = url
        ready = SparkLink("Health report", url)
        copy(url)
        notify("Health report link copied", url)
    }

    @Synchronized
    internal fun finished(url: String) {
        // Returns early when profile already equals Done for this url, so the watcher and the
        // sender do not each copy and notify for the same link.
        if (profile == SparkProfile.Done(url)) return
        lastProfileUrl = url
        profile = SparkProfile.Done(url)
        ready = SparkLink("Profile", url)
        copy(url)
        notify("Profile link copied", url)
    }

    private fun notify(message: String, url: String) {
        ClientPlatform.runOnMain {
            runCatching {
                // On the pause screen the message goes through SocialNotices; elsewhere a
                // notification with an Open action is sent.
                if (ClientPlatform.currentScreen() is OneClientPauseScreen) {
                    SocialNotices.emit(message)
                } else {
                    Notifications.builder("Gala Client", message)
                        .action(NotificationAction("Open", true) { ClientPlatform.openUri(url) })
                        .send()
                }
            }
        }
    }

    internal fun failed(message: String) {
        // Idle lets startProfile accept a new run.
        profile = SparkProfile.Idle
        ClientPlatform.runOnMain { runCatching { SocialErrors.emit(message) } }
    }

    /**
     * Data type of a matching activity-log entry: an uploaded link or a locally saved file.
     */
    sealed interface Result {
        class Url(val value: String) : Result

        class File(val value: String) : Result
    }

    // Scans spark's activity log (newest first) for an entry of the given type recorded since the given time.
    internal fun result(platform: Any, since: Long, type: String): Result? = runCatching {
        val log = call(platform, "getActivityLog") ?: return null
        @Suppress("UNCHECKED_CAST")
        val entries = call(log, "getLog") as? List<Any?> ?: return null
        for (entry in entries) {
            if (entry == null) continue
            val time = call(entry, "getTime") as? Long ?: continue
            // Entries are read newest first, so the first one older than since ends the scan.
            if (time < since) break
            if (call(entry, "getType") != type) continue
            val value = call(entry, "getDataValue") as? String ?: continue
            return when (call(entry, "getDataType")) {
                "url" -> Result.Url(value)
                "file" -> Result.File(value)
                else -> null
            }
        }
        null
    }.getOrNull()

    internal fun activeForeground(platform: Any): Boolean {
        val container = call(platform, "getSamplerContainer") ?: return false
        val active = call(container, "getActiveSampler") ?: return false
        // A missing isRunningInBackground result also counts as foreground, since only an exact
        // true is excluded.
        return call(active, "isRunningInBackground") != true
    }

    // Proxied command sender that picks spark links out of the messages it receives.
    private val menuSender: Any? by lazy {
        runCatching {
            val sender = Class.forName(SENDER)
            val data = Class.forName("$SENDER\$Data")
            // Sender data has this name and a null UUID.
            val info = data.getConstructor(String::class.java, UUID::class.java).newInstance(SENDER_NAME, null)
            Proxy.newProxyInstance(sender.classLoader, arrayOf(sender)) { proxy, method, args ->
                when (method.name) {
                    "toData" -> info
                    "isPlayer" -> false
                    "hasPermission" -> true
                    "sendMessage" -> {
                        // Only the first argument is scanned, and only the first SPARK_LINK match
                        // in its text is used.
                        args?.firstOrNull()?.toString()
                            ?.let { SPARK_LINK.find(it)?.value }
                            ?.let { url -> senderLink(url) }
                        null
                    }

                    "getName" -> SENDER_NAME
                    "toString" -> SENDER_NAME
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> null
                }
            }
        }.getOrNull()
    }

    private fun platform(): Any? {
        clientPlatform?.let { return it }
        val now = System.currentTimeMillis()
        // Throttles failed searches; a found client platform returns at once through the cache
        // above.
        if (now - lastLookup < LOOKUP_RETRY_MILLIS) return null
        lastLookup = now
        val platform = runCatching { ornithePlatform() }.getOrNull()
            ?: runCatching { fabricPlatform() }.getOrNull()
            ?: runCatching { providerPlatform() }.getOrNull()
        // Non-client platforms are not cached, so the search repeats on a later call once the
        // retry gap has passed.
        if (platform != null && platformType(platform) == "CLIENT") clientPlatform = platform
        return clientPlatform
    }

    private fun ornithePlatform(): Any? {
        val plugin = staticField(ORNITHE_CLIENT, "instance") ?: return null
        return field(plugin, "platform")
    }

    /**
     * Finds the node registered under CLIENT_COMMAND in the active client dispatcher and reads the
     * platform field from its command object.
     */
    private fun fabricPlatform(): Any? {
        for (holder in CLIENT_COMMANDS) {
            val manager = Reflect.find(holder) ?: continue
            val dispatcher = runCatching { manager.getMethod("getActiveDispatcher").invoke(null) }.getOrNull()
                ?: continue
            val root = call(dispatcher, "getRoot") ?: continue
            val node = call(root, "getChild", CLIENT_COMMAND) ?: continue
            val plugin = call(node, "getCommand") ?: continue
            return field(plugin, "platform")
        }
        return null
    }

    /**
     * Reads the name of the platform info's type enum, such as CLIENT or SERVER; null on any
     * failure.
     */
    private fun platformType(platform: Any): String? = runCatching {
        val plugin = call(platform, "getPlugin") ?: return null
        val info = call(plugin, "getPlatformInfo") ?: return null
        (call(info, "getType") as? Enum<*>)?.name
    }.getOrNull()

    /**
     * Builds spark's API object by reflection on the platform constructor; a failed build is not
     * cached and is tried again on the next call.
     */
    private fun api(platform: Any): Any? {
        val cached = clientApi
        if (cached != null && cached.first === platform) return cached.second
        val api = runCatching {
            Class.forName(API).getConstructor(Class.forName(PLATFORM)).newInstance(platform)
        }.getOrNull()
        if (api != null) clientApi = platform to api
        return api
    }

    private fun serverStats(): SparkServerStats? = runCatching {
        val provider = Class.forName(PROVIDER).getMethod("get").invoke(null) ?: return null
        val platform = field(provider, "platform") ?: return null
        // Only a provider platform whose type reads SERVER supplies server figures; otherwise the
        // result is null.
        if (platformType(platform) != "SERVER") return null
        val tps = call(provider, "tps")
        val mspt = call(provider, "mspt")
        // Milliseconds per tick over the last 10 seconds; mean and max are both read from this one
        // polled window.
        val msptWindow = mspt?.let { call(it, "poll", window("MillisPerTick", "SECONDS_10")) }
        SparkServerStats(
            tps?.let { number(call(it, "poll", window("TicksPerSecond", "SECONDS_10"))) },
            tps?.let { number(call(it, "poll", window("TicksPerSecond", "MINUTES_1"))) },
            msptWindow?.let { number(call(it, "mean")) },
            msptWindow?.let { number(call(it, "max")) },
        )
    }.getOrNull()

    private fun cpu(api: Any, name: String): Double? = runCatching {
        val stat = call(api, name) ?: return null
        // CPU usage over a 10 second window; null when the stat is missing or the value is
        // rejected by number.
        number(call(stat, "poll", window("CpuUsage", "SECONDS_10")))
    }.getOrNull()

    /**
     * Keeps only finite, non-negative doubles: NaN, infinities and negatives become null.
     */
    private fun number(value: Any?) = (value as? Double)?.takeIf { abs(it) <= Double.MAX_VALUE && it >= 0 }

    private fun window(type: String, name: String): Any {
        val key = "$type.$name"
        windows[key]?.let { return it }
        @Suppress("UNCHECKED_CAST")
        val klass = Class.forName(WINDOW + type) as Class<Enum<*>>
        // Throws when no constant has that name; callers catch it through runCatching.
        val value = klass.enumConstants.first { it.name == name }
        // When two threads race, both return the instance that was stored first.
        return windows.putIfAbsent(key, value) ?: value
    }

    private fun call(target: Any, name: String, vararg args: Any?): Any? {
        // Resolved once per receiver class, name and arity, and made accessible before it is
        // cached.
        val method = methods.getOrPut("${target.javaClass.name}#$name/${args.size}") {
            Reflect.methodByArity(target.javaClass, name, args.size).apply { isAccessible = true }
        }
        // Exceptions thrown by the target come out wrapped in InvocationTargetException; callers
        // catch them through runCatching.
        return method.invoke(target, *args)
    }

    private fun field(target: Any, name: String): Any? {
        // Null when the field cannot be found; the value is read from the given instance.
        val field = Reflect.field(target.javaClass, name) ?: return null
        return field.get(target)
    }

    private fun staticField(owner: String, name: String): Any? {
        val type = Reflect.find(owner) ?: return null
        val field = Reflect.field(type, name) ?: return null
        // Reads a static field, so no instance is passed.
        return field.get(null)
    }
}
