package org.melmevik.polyplus.client.features

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.BadModsScreen
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Detects installed mods that are known to cause problems and warns the user about them.
 *
 * A mod is matched by its sha1 against the hash in the entry, by its modrinth project id, or, for
 * entries that carry neither, by name and author.
 */
object BadMods {
    private val logger = LogManager.getLogger("PolyPlus/BadMods")

    // The services the settings name.
    private val LIST_URL get() = "${PolyPlusConfig.modListsUrl}/oneclient/bad-mods.json"
    private val MODRINTH_API get() = PolyPlusConfig.modrinthApiUrl
    private val DATA_URL get() = PolyPlusConfig.modListsUrl

    /**
     * @param alternative the suggested mod to try instead as `(name, slug)`, if the list has one and
     *   it resolved on modrinth.
     */
    data class Warning(
        val id: String,
        val name: String,
        val message: String,
        val alternative: Pair<String, String>?,
    )

    /** Warnings still waiting to be shown to the user. */
    var warnings by mutableStateOf(listOf<Warning>())
        private set

    /** Clears all pending warnings. */
    fun dismiss() {
        warnings = emptyList()
    }

    /**
     * The user has seen these warnings, so don't show them again by default.
     */
    fun ignoreShown() {
        // The ids are merged through a Set, so repeats collapse. For example, "a,b" plus warnings
        // b and c is saved as "a,b,c".
        PolyPlusConfig.ignoredBadMods =
            (ignored() + warnings.map { it.id }).joinToString(",")
        PolyPlusConfig.save()
        dismiss()
    }

    /**
     * Empty segments are dropped, whether from an empty setting or stray commas.
     */
    private fun ignored(): Set<String> =
        PolyPlusConfig.ignoredBadMods.split(',').filterTo(mutableSetOf()) { it.isNotEmpty() }

    private val started = AtomicBoolean(false)

    /** Phones the data service, so only when the user has consented to online services. */
    fun checkAsync() {
        if (!PolyPlusConfig.badModWarnings || !PrivacyConsent.allowsOnlineServices()) return
        // Only the first call that gets past the config and consent checks starts a check. A call
        // refused by those checks leaves started false, so a later call can still run.
        if (!started.compareAndSet(false, true)) return
        // Any failure, such as the list fetch or parse, is swallowed here. The user then simply
        // gets no warnings.
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { runCatching { check() } }
    }

    @Serializable
    data class BadModList(@SerialName("bad-mods") val badMods: List<Entry> = emptyList())

    @Serializable
    data class Entry(
        val hash: String? = null,
        @SerialName("project-ids") val projectIds: ProjectIds = ProjectIds(),
        val name: String? = null,
        val author: String? = null,
        // A path under DATA_URL holding a markdown description of the problem.
        val explanation: String? = null,
        val alternatives: List<Alternative> = emptyList(),
    )

    @Serializable
    data class Alternative(val hash: String? = null, @SerialName("project-ids") val projectIds: ProjectIds = ProjectIds())

    @Serializable
    data class ProjectIds(val modrinth: String? = null, val curseforge: String? = null)

    /** An installed mod as seen by [matches]. */
    data class InstalledMod(
        val id: String,
        val name: String,
        val authors: List<String>,
        val sha1: String,
        val modrinthProjectId: String?,
    )

    data class Detection(val entry: Entry, val mod: InstalledMod)

    /** All installed mods matching a list entry, each paired with that entry. */
    @JvmStatic
    fun detect(list: BadModList, installed: List<InstalledMod>): List<Detection> =
        list.badMods.flatMap { entry ->
            installed.filter { matches(entry, it) }.map { Detection(entry, it) }
        }

    /**
     * Matches by hash or by modrinth project id; only entries that carry neither a hash nor a
     * modrinth project id fall back to name and, if given, author.
     */
    @JvmStatic
    fun matches(entry: Entry, mod: InstalledMod): Boolean {
        // sha1 hex may come in either case, so both sides are compared ignoring case.
        if (entry.hash?.equals(mod.sha1, ignoreCase = true) == true) return true
        val id = entry.projectIds.modrinth
        if (id != null && id == mod.modrinthProjectId) return true
        // An entry with a hash or a modrinth id that did not match is not a match, even if the
        // name is the same. Name matching is only for entries that carry neither.
        if (entry.hash != null || id != null) return false
        val name = entry.name ?: return false
        if (!name.equals(mod.name, ignoreCase = true)) return false
        val author = entry.author ?: return true
        return mod.authors.any { it.equals(author, ignoreCase = true) }
    }

    private suspend fun check() {
        val list = PolyPlusClient.JSON.decodeFromString<BadModList>(
            PolyPlusClient.HTTP.get(LIST_URL).bodyAsText(),
        )
        // With an empty list, no jar is hashed and nothing is looked up.
        if (list.badMods.isEmpty()) return

        val jars = ModpackDiff.modJars().map { (mod, path) -> mod to ModpackDiff.sha1(path) }
        // Look up each jar's modrinth project by its sha1.
        val projects = runCatching { modrinthProjects(jars.map { it.second }) }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .onFailure { logger.warn("Could not look up installed mods on Modrinth", it) }
            .getOrDefault(emptyMap())
        val installed = jars.map { (mod, sha1) ->
            InstalledMod(mod.metadata.id, mod.metadata.name, mod.metadata.authors.map { it.name }, sha1, projects[sha1])
        }

        // One mod can match several entries. Only its first detection in list order is kept, so
        // each mod gives at most one warning, taken from the earliest entry.
        val detections = detect(list, installed).distinctBy { it.mod.id }
        for (detection in detections) {
            val name = detection.entry.name ?: detection.mod.name
            logger.warn("Problematic mod installed: {} ({})", name, detection.mod.id)
        }

        val ignored = ignored()
        // Ignoring is per installed mod id, not per entry. Ignored mods are still logged above.
        val unseen = detections.filterNot { it.mod.id in ignored }
        if (unseen.isEmpty()) return

        // Only modrinth ids can be resolved, so curseforge-only alternatives are dropped. distinct
        // keeps the query free of repeats.
        val alternativeIds = unseen.flatMap { it.entry.alternatives }.mapNotNullTo(mutableListOf()) { it.projectIds.modrinth }.distinct()
        // runCatching also catches CancellationException. ensureActive rethrows it when this
        // coroutine was really cancelled, so only genuine lookup failures fall back to an empty
        // map.
        val alternatives = runCatching { projectNames(alternativeIds) }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .onFailure { logger.warn("Could not look up alternative mods on Modrinth", it) }
            .getOrDefault(emptyMap())

        warnings = unseen.map { detection ->
            val name = detection.entry.name ?: detection.mod.name
            // This picks the first alternative whose modrinth id resolved. Unresolved ones are
            // skipped.
            val alternative = detection.entry.alternatives.firstNotNullOfOrNull { alt ->
                alt.projectIds.modrinth?.let(alternatives::get)
            }
            // Use the entry's explanation when present, else a stock line.
            val message = buildString {
                // A missing, failed or blank explanation falls back to the stock line.
                // Explanations are fetched one warning at a time.
                append(explanation(detection.entry) ?: "$name is known to cause problems with Gala Client. We recommend removing it.")
                if (alternative != null) append(" Try ${alternative.first} instead.")
            }
            Warning(
                id = detection.mod.id,
                name = name,
                message = message,
                alternative = alternative,
            )
        }

        // This is registered only after warnings is set. showWhenReady's result tells the handler
        // whether it still has work to do.
        eventHandler { _: FramebufferRenderEvent.End -> showWhenReady() }.register()
    }

    /** Shows the warnings once the title screen is open; returns whether nothing is left to do. */
    private fun showWhenReady(): Boolean {
        // Warnings dismissed or ignored before a title screen appears mean there is nothing to
        // show.
        if (warnings.isEmpty()) return true
        // Never over a gameplay screen, a warning belongs on the menu.
        when (val screen = ClientPlatform.currentScreen()) {
            is PolyPlusLobbyScreen, is PolyPlusMainMenuScreen -> return true
            is TitleScreen -> {
                // Only when the title screen is not our own main menu.
                if (MainMenuReplacement.replacesTitleScreen()) return false
                // The screen change is queued on the client's executor instead of being made
                // inside the render event.
                Minecraft.getInstance().execute { ClientPlatform.setScreen(BadModsScreen(screen)) }
                // Returning true after queueing means the screen is opened once, not on every
                // frame.
                return true
            }
            else -> return false
        }
    }

    /** sha1 to modrinth project id for every file hash Modrinth recognises. */
    private suspend fun modrinthProjects(hashes: List<String>): Map<String, String> {
        // With no hashes, the request is skipped.
        if (hashes.isEmpty()) return emptyMap()
        val response = PolyPlusClient.HTTP.post("$MODRINTH_API/version_files") {
            contentType(ContentType.Application.Json)
            setBody(VersionFilesRequest(hashes, "sha1"))
        }.body<Map<String, ModrinthVersion>>()
        // The keys are the hashes as sent. Hashes Modrinth does not know are absent, so the
        // projects[sha1] lookup above gives null for them.
        return response.mapValues { it.value.project_id }
    }

    /** Modrinth project id to its `(title, slug)`. */
    private suspend fun projectNames(ids: List<String>): Map<String, Pair<String, String>> {
        // With no ids, the request is skipped.
        if (ids.isEmpty()) return emptyMap()
        val projects = PolyPlusClient.HTTP.get("$MODRINTH_API/projects") {
            // The ids are sent as a JSON array string, for example ["abc","def"].
            parameter("ids", PolyPlusClient.JSON.encodeToString(ids))
        }.body<List<ModrinthProject>>()
        return projects.associate { it.id to (it.title to it.slug) }
    }

    /** Fetches the entry's markdown explanation as plain text, or null if there is none or it fails. */
    private suspend fun explanation(entry: Entry): String? {
        val path = entry.explanation ?: return null
        return runCatching { PolyPlusClient.HTTP.get("$DATA_URL$path").bodyAsText() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .onFailure { logger.warn("Could not fetch the explanation for {}", entry.name, it) }
            .getOrNull()
            ?.let(::plainText)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Flattens the explanation markdown to readable plain text: drops headings and link targets, and
     * strips emphasis markers.
     */
    @JvmStatic
    fun plainText(markdown: String): String {
        val text = markdown.lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .joinToString(" ")
        // [label](https://...) -> label.
        return text.replace(Regex("""\[([^]]*)]\([^)]*\)"""), "$1").replace(Regex("[*`]"), "")
    }

    @Serializable
    private data class ModrinthVersion(val project_id: String)

    @Serializable
    private data class ModrinthProject(val id: String, val title: String, val slug: String)

    @Serializable
    private data class VersionFilesRequest(val hashes: List<String>, val algorithm: String)
}
