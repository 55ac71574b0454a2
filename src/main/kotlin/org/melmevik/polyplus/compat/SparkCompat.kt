/*
 * Drives the optional spark profiler by reflection: it finds spark's client platform, issues
 * profiler and health commands through spark's command handling, and learns each report's link in
 * one of two ways. The link either arrives in a message sent to a proxy command sender, or turns
 * up when a coroutine watcher polls spark's activity log every half second. Mutable state sits in
 * volatile fields on this object, and only the synchronized finished/healthFinished publish a
 * link. A link is published once: it is copied, announced and stored in ready for openReady. A
 * quiet profile mutes spark's response broadcast, which must later be put back through
 * quietProfileFile or cancelQuietProfile.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.minecraft.class_310

import org.melmevik.oneconfig.api.notifications.v1.NotificationAction
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Optional integration with spark, reached entirely through reflection so spark is never compiled
 * against. The client platform is found through Ornithe's plugin, Fabric's client command tree, or
 * spark's own provider. Every entry point returns null or does nothing when spark isn't installed
 * or its internals differ.
 */
object SparkCompat {

    /**
     * Evaluated once on first read, so the answer stays fixed for the life of the process; a null
     * from Reflect.find counts as not installed.
     */
    val installed: Boolean by lazy { Reflect.find("me.lucko.spark.api.SparkProvider") != null }

    /** The state of the spark profile started from here. */
    @Volatile var profile: SparkProfile = SparkProfile.Idle
        /**
         * Moves Idle to Running to Uploading to Done, and back to Idle through failed; it is only
         * assigned inside this object.
         */
        private set

    /** The last uploaded profile's link. */
    @Volatile var lastProfileUrl: String? = null
        private set

    /** The last uploaded health report's link. */
    @Volatile var lastHealthUrl: String? = null
        private set

    /** True while a health report is being generated and uploaded. */
    @Volatile var healthRunning: Boolean = false
        private set

    /**
     * The most recently uploaded report's link, or null. Set by finished() (profile) and
     * healthFinished() (health), consumed in [openReady].
     */
    @Volatile var ready: SparkLink? = null
        private set

    /** Open [ready] in the browser and clear it. */
    fun openReady() {
        // Clearing before opening means a repeated call opens nothing until a new link is
        // published.
        val link = ready ?: return
        ready = null
        ClientPlatform.openUri(link.url)
    }

    /**
     * Kept so senderLink can cancel a watcher whose link already arrived, and so stopProfile can
     * skip launching a second one.
     */
    @Volatile private var watcher: Job? = null
    /**
     * Set only in platform(), and only for a CLIENT platform; it is never reset afterwards.
     */
    @Volatile private var clientPlatform: Any? = null

    /**
     * Time of the last uncached lookup, used by platform() to throttle retries.
     */
    @Volatile private var lastLookup = 0L

    /** The original value of spark's broadcast setting while a quiet profile has it muted. */
    @Volatile private var broadcastSetting: Boolean? = null

    /** The quiet profile's pending start command; [cancelQuietProfile] waits for it before cancelling. */
    @Volatile private var quietStart: CompletableFuture<*>? = null

    /** Profile lengths, in seconds. */
    const val SHORT_PROFILE_SECONDS = 30
    const val LONG_PROFILE_SECONDS = 120

    /** spark's command sender interface. */
    private const val SENDER = "me.lucko.spark.common.command.sender.CommandSender"
    private const val SENDER_NAME = "PolyPlus"
    /**
     * Matches a report viewer link anywhere inside a message spark sends to the menu sender.
     */
    private val SPARK_LINK = Regex("https://spark\\.lucko\\.me/[A-Za-z0-9]+")

    /**
     * A non-player spark command sender proxy with full permission that picks spark's report link
     * out of the messages it is sent and hands it to senderLink. Null if spark's internals differ.
     */
    private val menuSender: Any? by lazy { runCatching {
        // Any missing class or constructor throws here, and the surrounding runCatching turns the
        // whole sender into null.
        val iface = Class.forName(SENDER)
        // CommandSender.Data(name, uuid), with no uuid.
        val data = Class.forName("$SENDER\$Data").getConstructor(String::class.java, UUID::class.java)
            .newInstance(SENDER_NAME, null)
        // The proxy answers by method name alone; anything not listed returns null.
        Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { proxy, method, args ->
            when (method.name) {
                "sendMessage" -> {
                    (args?.firstOrNull()?.toString()?.let { s -> SPARK_LINK.find(s)?.value })?.let(::senderLink)
                    // sendMessage has no result, so null is returned after any link has been
                    // handed on.
                    null
                }
                "hasPermission" -> true
                "isPlayer" -> false
                "getName" -> SENDER_NAME
                "toData" -> data
                "toString" -> SENDER_NAME
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                else -> null
            }
        }
    }.getOrNull() }

    /**
     * Process and system CPU usage from spark, plus the integrated server's tps/mspt when
     * [singleplayer]; null without a client platform. Any value spark can't give reads as null.
     */
    fun stats(singleplayer: Boolean): SparkStats? {
        // A missing platform gives null for the whole result, while a missing API only nulls the
        // two CPU readings.
        if (!installed) return null
        val platform = platform() ?: return null
        val api = api(platform)
        return SparkStats(api?.let { cpu(it, "cpuProcess") }, api?.let { cpu(it, "cpuSystem") },
            if (singleplayer) serverStats() else null)
    }

    /** True when spark is installed and its client platform is found. */
    val available: Boolean
        get() = installed && platform() != null

    /** Resolves the client platform ahead of time so the first use finds it ready. */
    fun warm() {
        // Only starts a lookup; inside the retry window it returns without one, so the platform
        // may still be unresolved afterwards.
        if (installed && clientPlatform == null) platform()
    }

    /** True while spark's foreground profiler is sampling. */
    fun busy(): Boolean {
        val platform = platform() ?: return false
        // A reflective failure reads as not busy.
        return runCatching { activeForeground(platform) }.getOrDefault(false)
    }

    /** Starts a spark profile for [seconds]; false if one is already running or it couldn't start. */
    fun startProfile(seconds: Int): Boolean {
        // Idle and Done both allow a new start, so a finished profile does not block the next one.
        if (profile is SparkProfile.Running || profile is SparkProfile.Uploading) return false
        val platform = platform() ?: return false
        return runCatching {
            // runCatching is inline, so this return leaves startProfile itself with false rather
            // than only the lambda.
            if (activeForeground(platform)) return false
            val sender = sender(platform) ?: return false
            // Taken before the command so the activity log entry this run writes is not older than
            // the watcher's cutoff.
            val startedAt = System.currentTimeMillis()
            // The command's result is not awaited; the watcher detects a start that failed.
            call(platform, "executeCommand", sender, arrayOf("profiler", "start", "--timeout", "$seconds"))
            profile = SparkProfile.Running(startedAt, seconds)
            watch(platform, startedAt, seconds)
            true
        }.getOrDefault(false)
    }

    /** Stops the running profile early so spark uploads it; false if none runs. */
    fun stopProfile(): Boolean {
        val platform = platform() ?: return false
        return runCatching {
            if (!activeForeground(platform)) return false
            val sender = sender(platform) ?: return false
            // Measure the watcher's upload limit from the real start.
            val since = (profile as? SparkProfile.Running)?.startedAt ?: System.currentTimeMillis()
            profile = SparkProfile.Uploading
            // The link arrives through the sender or the activity-log watcher.
            call(platform, "executeCommand", sender, arrayOf("profiler", "stop"))
            // A live watcher already polls and will see Uploading. Otherwise a new one starts with
            // zero seconds, so only the 120 s upload limit applies.
            if (watcher?.isActive != true) watch(platform, since, 0)
            true
        }.getOrDefault(false)
    }

    /**
     * Starts a profile that spark saves to a file, with spark's response broadcast muted. Returns
     * the start time for [quietProfileFile], or null when the profiler is busy or spark's internals
     * are unavailable.
     */
    fun startQuietProfile(seconds: Int): Long? {
        // The quiet profile never sets profile, so after this check only activeForeground guards
        // against overlap.
        if (profile is SparkProfile.Running || profile is SparkProfile.Uploading) return null
        val platform = platform() ?: return null
        // Always the menu sender, whose name is what quietProfileFile filters the activity log by.
        val sender = menuSender ?: return null
        return runCatching {
            if (activeForeground(platform)) return null
            // Muted before the command so spark's start response is not broadcast.
            muteBroadcast(platform)
            val since = System.currentTimeMillis()
            quietStart = call(platform, "executeCommand", sender,
                arrayOf("profiler", "start", "--timeout", "$seconds", "--save-to-file")) as CompletableFuture<*>
            since
        }.getOrElse {
            restoreBroadcast()
            null
        }
    }

    /** The finished quiet profile's file path ([since] is [startQuietProfile]'s return), or null while running. Clears the mute. */
    fun quietProfileFile(since: Long): String? {
        // Meant to be polled; it returns null until a Profiler entry by this sender, with file
        // data, appears at or after since.
        val platform = clientPlatform ?: return null
        val file = (result(platform, since, "Profiler", SENDER_NAME) as? Result.File)?.value
            ?: return null
        // The mute is only lifted once a file result is seen.
        restoreBroadcast()
        quietStart = null
        return file
    }

    /**
     * Cancels the quiet profile via spark's `profiler cancel` once its start has completed,
     * restoring the broadcast setting afterwards.
     */
    fun cancelQuietProfile() {
        // With no pending start there is nothing to cancel, only the mute to lift.
        val start = quietStart ?: return restoreBroadcast()
        // Cleared first so a second cancel only restores the broadcast setting.
        quietStart = null
        // Waiting on the start command keeps the cancel from reaching spark before the profiler
        // has started.
        start.whenComplete { _, _ ->
            runCatching {
                val platform = clientPlatform
                // Nothing sampling means nothing to cancel: just restore the broadcast setting.
                // Otherwise cancel and restore once spark has run it.
                if (platform == null || !activeForeground(platform)) restoreBroadcast()
                else {
                    val stop = call(platform, "executeCommand", menuSender,
                        arrayOf("profiler", "cancel")) as CompletableFuture<*>
                    // The broadcast setting goes back only after spark has handled the cancel, so
                    // its response stays muted.
                    stop.whenComplete { _, _ -> restoreBroadcast() }
                }
            }.onFailure { restoreBroadcast() }
        }
    }

    /** spark's `disableResponseBroadcast` field on the platform's command manager, with that manager. */
    private fun broadcastField(platform: Any): Pair<Any, Field>? {
        // A missing command manager or field gives null, and muting or restoring then does
        // nothing.
        val manager = call(platform, "getCommandManager") ?: return null
        val field = Reflect.field(manager.javaClass, "disableResponseBroadcast") ?: return null
        return manager to field
    }

    @Synchronized private fun muteBroadcast(platform: Any) {
        val (manager, field) = broadcastField(platform) ?: return
        // Only the first mute records the original, so a second mute cannot save the already-muted
        // true as the value to restore.
        if (broadcastSetting == null) broadcastSetting = field.getBoolean(manager)
        field.setBoolean(manager, true)
    }

    /** Puts back the broadcast setting saved by [muteBroadcast]. */
    @Synchronized fun restoreBroadcast() {
        // With nothing saved there is no mute to undo, so repeated calls are no-ops.
        val original = broadcastSetting ?: return
        // Cleared before writing, so the saved value is used at most once even if the write below
        // fails.
        broadcastSetting = null
        val platform = clientPlatform ?: return
        runCatching {
            val (manager, field) = broadcastField(platform) ?: return
            field.setBoolean(manager, original)
        }
    }

    /**
     * Starts a spark health report upload (`health upload`); true if it started. The link is
     * picked up by the sender or by the activity-log watcher.
     */
    fun healthReport(): Boolean {
        // Only one health report at a time; the flag is cleared by healthFinished or by the
        // watcher's time limit.
        if (healthRunning) return false
        val platform = platform() ?: return false
        return runCatching {
            val sender = sender(platform) ?: return false
            val since = System.currentTimeMillis()
            // Set before the command so a link the sender receives during the call is accepted by
            // senderLink.
            healthRunning = true
            call(platform, "executeCommand", sender, arrayOf("health", "upload"))
            watchHealth(platform, since)
            true
        }.onFailure { healthRunning = false }.getOrDefault(false)
    }

    /** Puts [text] on the clipboard, on the main thread. */
    fun copy(text: String) {
        // Any failure on the main thread is swallowed, so copying never throws.
        ClientPlatform.runOnMain { runCatching { class_310.method_1551().field_1774.method_1455(text) } }
    }

    /**
     * Prefers the first sender spark's plugin offers and falls back to the menu sender. Only the
     * menu sender passes links to senderLink, so other senders rely on the watchers.
     */
    private fun sender(platform: Any): Any? {
        val plugin = call(platform, "getPlugin") ?: return null
        return ((call(plugin, "getCommandSenders") as? Stream<*>)?.findFirst()?.orElse(null)) ?: menuSender
    }

    /** Falls back to spark's own API: `SparkProvider.get()`'s platform. */
    private fun providerPlatform(): Any? {
        // The provider's API object holds the platform in a field named platform, which is read
        // reflectively.
        val api = Class.forName("me.lucko.spark.api.SparkProvider").getMethod("get").invoke(null) ?: return null
        return field(api, "platform")
    }

    /**
     * Polls every 500 ms. For seconds = 30, sampling still off after 3 s fails the start. Past 30
     * s with sampling stopped, the state becomes Uploading. Past 150 s with no log entry, the
     * profile fails.
     */
    private fun watch(platform: Any, startedAt: Long, seconds: Int) {
        watcher = PolyPlusClient.SCOPE.launch {
            while (true) {
                delay(WATCH_MILLIS)
                val elapsed = System.currentTimeMillis() - startedAt
                // The log lookup has no user filter, so a Profiler entry from any sender since
                // startedAt ends the watch.
                when (val result = result(platform, startedAt, "Profiler")) {
                    is Result.Url -> return@launch finished(result.value)
                    // The report was saved to a file instead of uploaded: no link to offer.
                    is Result.File -> return@launch failed("The profile couldn't be uploaded. spark saved it to its folder instead.")
                    // No result yet: either the deadline fails the profile, or the Running state
                    // is checked against whether sampling continues.
                    null -> when {
                        // safeguard if the upload stalls: fail instead of watching forever
                        elapsed > seconds * 1_000L + UPLOAD_LIMIT_MILLIS -> return@launch failed("The profile didn't finish uploading.")
                        // In Uploading only the deadline above can end the watch without a result.
                        profile is SparkProfile.Running -> {
                            val running = runCatching { activeForeground(platform) }.getOrDefault(false)
                            if (elapsed < seconds * 1_000L) {
                                if (!running && elapsed > START_GRACE_MILLIS)
                                    return@launch failed("spark couldn't start the profiler.")
                            }
                            // Once the window has passed and sampling has stopped, spark is uploading.
                            else if (!running) synchronized(SparkCompat) {
                                if (profile is SparkProfile.Running) profile = SparkProfile.Uploading
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Not kept in watcher, so senderLink cannot cancel it; the shared healthRunning flag stops it
     * instead.
     */
    private fun watchHealth(platform: Any, since: Long) {
        PolyPlusClient.SCOPE.launch {
            // Poll the activity log until the report's link shows up or the time limit passes.
            while (healthRunning && System.currentTimeMillis() - since < HEALTH_LIMIT_MILLIS) {
                delay(WATCH_MILLIS)
                // Anything other than a url, such as no entry yet, keeps polling.
                val url = result(platform, since, HEALTH_ACTIVITY) as? Result.Url ?: continue
                // healthFinished clears healthRunning, which ends the loop on its next check.
                healthFinished(url.value)
            }
            // Still running here means the 60 s limit passed with no link from either path.
            if (healthRunning) {
                healthRunning = false
                ClientPlatform.runOnMain { runCatching { SocialErrors.emit("The health report couldn't be uploaded.") } }
            }
        }
    }

    /** A spark link the menu sender received: finishes the running profile, or else a running health report. */
    private fun senderLink(url: String) =
        when {
            // The watcher is cancelled first so it cannot also report the same profile.
            profile is SparkProfile.Running || profile == SparkProfile.Uploading -> {
                watcher?.cancel(); finished(url)
            }
            // A link that arrives with no profile or health report pending is ignored.
            healthRunning -> healthFinished(url)
            else -> {}
        }

    @Synchronized internal fun healthFinished(url: String) {
        // The sender path and the watcher can both deliver a link, and this guard lets only the
        // first one through.
        if (!healthRunning) return
        healthRunning = false
        lastHealthUrl = url
        ready = SparkLink("Health report", url)
        copy(url)
        notify("Health report link copied", url)
    }

    @Synchronized internal fun finished(url: String) {
        // Done is a data class, so a second arrival of the same url compares equal and is dropped.
        if (profile == SparkProfile.Done(url)) return // the sender path and the watcher can both land
        lastProfileUrl = url
        profile = SparkProfile.Done(url)
        ready = SparkLink("Profile", url)
        copy(url)
        notify("Profile link copied", url)
    }

    /** Shows [message] on the pause screen, or elsewhere as a notification that opens [url]. */
    private fun notify(message: String, url: String) {
        ClientPlatform.runOnMain {
            runCatching {
                // Checked on the main thread, because the screen decides between a pause-screen
                // notice and a notification with an Open action.
                if (ClientPlatform.currentScreen() is OneClientPauseScreen) SocialNotices.emit(message)
                else Notifications.builder("PolyPlus", message)
                    .action(NotificationAction("Open", true) { ClientPlatform.openUri(url) })
                    .send()
            }
        }
    }

    internal fun failed(message: String) {
        // Back to Idle, so a new profile can be started.
        profile = SparkProfile.Idle
        ClientPlatform.runOnMain { runCatching { SocialErrors.emit(message) } }
    }

    /**
     * The newest activity-log entry of [type] (and by [user], if given) logged since [since], as
     * its url or file; null if there is none.
     */
    private fun result(platform: Any, since: Long, type: String, user: String? = null): Result? = runCatching {
        // Returns at the first matching entry and breaks at the first older one, so the log is
        // read newest first.
        val log = (call(call(platform, "getActivityLog") ?: return null, "getLog")) as? List<*> ?: return null
        for (entry in log) {
            if (entry == null) continue
            val time = call(entry, "getTime") as? Long ?: continue
            // For example, with since = 1000, entries timed 1500 and 1200 are examined and the
            // scan stops at 900.
            if (time < since) break
            if (call(entry, "getType") != type) continue
            if (user != null && call(call(entry, "getUser") ?: continue, "getName") != user) continue
            val value = call(entry, "getDataValue") as? String ?: continue
            // A matching entry whose data type is neither url nor file ends the search with null
            // rather than trying older entries.
            return when (call(entry, "getDataType")) {
                "url" -> Result.Url(value)
                "file" -> Result.File(value)
                else -> null
            }
        }
        null
    }.getOrNull()

    /**
     * Tells an upload link apart from a path spark saved locally.
     */
    private sealed interface Result {
        class Url(val value: String) : Result
        class File(val value: String) : Result
    }

    /**
     * True while spark has an active sampler that isn't running in the background. Any API drift
     * throws; callers treat that as false.
     */
    internal fun activeForeground(platform: Any): Boolean =
        call(call(platform, "getSamplerContainer") ?: return false, "getActiveSampler")
            ?.let { call(it, "isRunningInBackground") != true } ?: false

    /**
     * spark's client platform, found through Ornithe, Fabric's client commands or spark's provider
     * and cached once confirmed CLIENT; lookups retry at most every [LOOKUP_RETRY_MILLIS].
     */
    private fun platform(): Any? {
        // Once a CLIENT platform is cached, no further lookups happen.
        if (clientPlatform != null) return clientPlatform
        val now = System.currentTimeMillis()
        // For example, a failed lookup at t = 0 means calls at t = 1500 return null at once, and
        // the next try comes at t = 2000.
        if (now - lastLookup < LOOKUP_RETRY_MILLIS) return null
        lastLookup = now
        var found: Any? = runCatching { ornithePlatform() }.getOrNull()
        if (found == null) found = runCatching { fabricPlatform() }.getOrNull()
        if (found == null) found = runCatching { providerPlatform() }.getOrNull()
        // A platform that is not CLIENT is left uncached, and null is returned below.
        if (found != null && platformType(found) == "CLIENT") clientPlatform = found
        return clientPlatform
    }

    /** The platform of Ornithe's spark client plugin, read from its static `instance`. */
    private fun ornithePlatform(): Any? {
        // A missing class or field gives null, and the next source is tried.
        val plugin = staticField(ORNITHE_CLIENT, "instance") ?: return null
        return field(plugin, "platform")
    }

    /**
     * forEach is inline, so the return inside it ends fabricPlatform with the first platform
     * found.
     */
    private fun fabricPlatform(): Any? {
        // Finds spark's client command in Fabric's active client dispatcher and reads its platform.
        CLIENT_COMMANDS.forEach { name ->
            val commands = Reflect.find(name) ?: return@forEach
            // The dispatcher is read through a static method, and each class name is tried in
            // turn.
            val dispatcher = runCatching { commands.getMethod("getActiveDispatcher").invoke(null) }
                .getOrNull() ?: return@forEach
            val root = call(dispatcher, "getRoot") ?: return@forEach
            // The platform comes from the command registered as the root's sparkc child.
            val node = call(root, "getChild", CLIENT_COMMAND) ?: return@forEach
            val command = call(node, "getCommand") ?: return@forEach
            return field(command, "platform")
        }
        return null
    }

    private fun platformType(platform: Any): String? = runCatching {
        // The type is the name of the enum constant spark's platform info returns, compared as
        // CLIENT or SERVER.
        val info = call(call(platform, "getPlugin") ?: return null, "getPlatformInfo") ?: return null
        (call(info, "getType") as? Enum<*>)?.name
    }.getOrNull()

    /** A `SparkApi` over [platform], cached with the platform it was built over; null if it can't be built. */
    @Volatile private var clientApi: Pair<Any, Any>? = null

    /**
     * Rebuilt only when the platform changes, and compared by identity.
     */
    private fun api(platform: Any): Any? {
        val cached = clientApi
        if (cached != null && cached.first === platform) return cached.second
        val api = runCatching {
            Class.forName("me.lucko.spark.common.api.SparkApi")
                .getConstructor(Class.forName("me.lucko.spark.common.SparkPlatform"))
                .newInstance(platform)
        }.getOrNull() ?: return null
        clientApi = platform to api
        return api
    }

    /**
     * The server's tps and mspt from spark's API, or null unless spark's provider platform is a
     * SERVER one. Any member it lacks reads as null.
     */
    private fun serverStats(): SparkServerStats? = runCatching {
        // Unlike stats, this reads spark's provider directly rather than the cached client
        // platform.
        val api = Class.forName("me.lucko.spark.api.SparkProvider").getMethod("get").invoke(null) ?: return null
        // Only a provider whose platform reports SERVER gives tps and mspt.
        if (platformType(field(api, "platform") ?: return null) != "SERVER") return null
        val tps = call(api, "tps")
        val mspt = call(api, "mspt")
        // poll mspt once for both the mean and the max
        val mspt10s = mspt?.let { call(it, "poll", window("MillisPerTick", "SECONDS_10")) }
        SparkServerStats(
            tps10s = tps?.let { number(call(it, "poll", window("TicksPerSecond", "SECONDS_10"))) },
            tps1m = tps?.let { number(call(it, "poll", window("TicksPerSecond", "MINUTES_1"))) },
            msptMean = mspt10s?.let { number(call(it, "mean")) },
            msptMax = mspt10s?.let { number(call(it, "max")) },
        )
    }.getOrNull()

    /** A CPU usage reading over 10 seconds, or null; [name] is the member (cpuProcess/cpuSystem). */
    private fun cpu(api: Any, name: String): Double? = runCatching {
        // number() drops non-finite or negative readings, so a failed or odd poll reads as null.
        number(call(call(api, name) ?: return null, "poll", window("CpuUsage", "SECONDS_10")))
    }.getOrNull()

    /** A finite, non-negative double, or null. */
    private fun number(value: Any?): Double? = (value as? Double)?.takeIf { it.isFinite() && it >= 0.0 }

    // spark's StatisticWindow enums, cached so they aren't looked up on every poll
    private val windows = ConcurrentHashMap<String, Any>()
    /**
     * For example, CpuUsage and SECONDS_10 load the nested enum StatisticWindow$CpuUsage and take
     * its SECONDS_10 constant, keyed as CpuUsage.SECONDS_10. An unknown name throws, and callers
     * catch it.
     */
    private fun window(type: String, name: String): Any = windows.getOrPut("$type.$name") {
        Class.forName("me.lucko.spark.api.statistic.StatisticWindow\$$type")
            .enumConstants.first { (it as Enum<*>).name == name }
    }

    private fun call(target: Any, name: String, vararg args: Any?): Any? {
        // Keyed by class name, method name and argument count, such as name#getLog/0, so methods
        // are matched by arity only.
        val method = methods.getOrPut("${target.javaClass.name}#$name/${args.size}") {
            // Made accessible so methods reached through non-public spark classes can still be
            // invoked.
            Reflect.methodByArity(target.javaClass, name, args.size).apply { isAccessible = true }
        }
        // Exceptions from the invoke propagate; every caller wraps it in runCatching or lets its
        // own caller do so.
        return method.invoke(target, *args)
    }

    private val methods = ConcurrentHashMap<String, Method>()

    /**
     * Reads a possibly private field by name, giving null when Reflect.field finds none.
     */
    private fun field(target: Any, name: String): Any? =
        Reflect.field(target.javaClass, name)?.get(target)

    /** A static field's value; null when the class or field is missing. */
    private fun staticField(owner: String, name: String): Any? =
        Reflect.find(owner)?.let { Reflect.field(it, name) }?.get(null)

    private const val PROVIDER = "me.lucko.spark.api.SparkProvider"
    private const val API = "me.lucko.spark.common.api.SparkApi"
    private const val PLATFORM = "me.lucko.spark.common.SparkPlatform"
    /** The class-name prefix of spark's StatisticWindow nested enums. */
    private const val WINDOW = "me.lucko.spark.api.statistic.StatisticWindow\$"
    /** Ornithe's spark client plugin. */
    private const val ORNITHE_CLIENT = "me.lucko.spark.ornithe.plugin.OrnitheClientSparkPlugin"
    // Fabric's client command classes, tried in order.
    private val CLIENT_COMMANDS = listOf(
        "net.fabricmc.fabric.api.client.command.v2.ClientCommands",
        "net.fabricmc.fabric.api.client.command.v2.ClientCommandManager",
    )
    /**
     * The literal name of spark's client command node in the Fabric dispatcher.
     */
    private const val CLIENT_COMMAND = "sparkc"
    /**
     * Minimum gap between platform lookups that found nothing usable.
     */
    private const val LOOKUP_RETRY_MILLIS = 2_000L
    /**
     * Polling interval shared by the profile and health watchers.
     */
    private const val WATCH_MILLIS = 500L
    /**
     * Time allowed after a start before sampling that has stopped counts as a failed start.
     */
    private const val START_GRACE_MILLIS = 3_000L
    /** A profile that hasn't uploaded this long after its window ends fails. */
    private const val UPLOAD_LIMIT_MILLIS = 120_000L
    /** A health report that never lands its url fails (clearing the wait state) after this long. */
    private const val HEALTH_LIMIT_MILLIS = 60_000L
    /** spark's activity-log types. */
    private const val PROFILER_ACTIVITY = "Profiler"
    private const val HEALTH_ACTIVITY = "Health report"
}

/**
 * Readings are percentages as spark reports them, already passed through number().
 */
data class SparkStats(
    /** This process's CPU %, or null when spark can't report it. */
    val cpuProcess: Double?,
    /** The machine's CPU %, or null when unreported. */
    val cpuSystem: Double?,
    /** spark's server-side rolling tps/mspt, or null when unavailable. */
    val server: SparkServerStats?,
)

/** spark's server-side rolling averages: [tps10s] (10 s TPS), [tps1m] (1 m TPS),
 * [msptMean] (10 s ms/tick mean), and [msptMax] (10 s ms/tick max). */
data class SparkServerStats(val tps10s: Double?, val tps1m: Double?, val msptMean: Double?, val msptMax: Double?)

/** The state of a spark profile started from here; one runs at a time. */
sealed interface SparkProfile {
    /**
     * The initial state, and the state after any failure.
     */
    data object Idle : SparkProfile
    /** A profile started at [startedAt] for [seconds] seconds. */
    data class Running(val startedAt: Long, val seconds: Int) : SparkProfile
    /** Sampling has ended and the report is being uploaded. */
    data object Uploading : SparkProfile
    /** The report was uploaded to [url]. */
    data class Done(val url: String) : SparkProfile
}

/**
 * An uploaded spark report's link with its [label], set on [SparkCompat.ready] when either report
 * uploads (the profile in finished(), the health report in healthFinished()).
 */
data class SparkLink(val label: String, val url: String)
