/*
 * Fetches the changelog text on the IO dispatcher and completes a future with it, or with a
 * built-in text on any failure. It also stores the version triples of that text's release
 * headings. installedVersion maps the installed version onto the newest stored release not above
 * it, so until load has stored releases it returns null.
 */
package org.melmevik.polyplus.client.gui

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.ChangelogSource
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.features.ModpackDiff
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * In-app changelog, sourced from the modpack's CHANGELOG.md, with a built-in fallback
 * when it cannot be fetched.
 */
object ModpackChangelog : ChangelogSource() {

    private const val URL = "https://raw.githubusercontent.com/example-org/acme-launcher/main/CHANGELOG.md"

    /**
     * Matches lines starting like "## [v1.4.2]" or "## [1.4.2]" and captures major, minor and
     * patch; MULTILINE lets ^ match at every line start.
     */
    internal val HEADING = Regex("""^##\s+\[v?(\d+)\.(\d+)\.(\d+)]""", RegexOption.MULTILINE)

    /**
     * Compares numerically by major, then minor, then patch, so 1.10.0 ranks above 1.9.5.
     */
    private val ORDER: Comparator<Triple<Int, Int, Int>> =
        compareBy({ it.first }, { it.second }, { it.third })

    /** Versions of every release heading found in the last loaded changelog. */
    @Volatile
    private var releases: List<Triple<Int, Int, Int>> = emptyList()

    internal fun version(result: MatchResult): Triple<Int, Int, Int> =
        Triple(result.groupValues[1].toInt(), result.groupValues[2].toInt(), result.groupValues[3].toInt())

    fun load(): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            // Network errors, a non-success status and body read errors all land in onFailure, so
            // the future is never completed exceptionally.
            runCatching {
                val response = PolyPlusClient.HTTP.get(URL)
                if (!response.status.isSuccess()) error("Modpack changelog returned ${response.status}")
                response.bodyAsText()
            }.onSuccess { text ->
                releases = HEADING.findAll(text).map(::version).toList()
                future.complete(text)
            }.onFailure {
                val mockText = """
                    ## [v2.2.0]
                    - Full Acme Launcher rebrand and UI overhaul
                    - Integrated instant HUDs and performance optimizations
                    - Direct connection to Acme account and store
                    - Offline and cracked player compatibility
                """.trimIndent()
                releases = HEADING.findAll(mockText).map(::version).toList()
                future.complete(mockText)
            }
        }
        return future
    }

    /**
     * Newest changelog release at or below the installed version. Null when the installed
     * version is unknown, unparseable, or older than every tracked release.
     */
    fun installedVersion(): String? {
        val installed = ModpackDiff.installedVersion ?: return null
        // Wrapping the installed version as a heading reuses the same regex, so "v2.2.0" and
        // "2.2.0" both parse and anything else returns null.
        val result = HEADING.find("## [$installed]") ?: return null
        val version = version(result)
        // Example: releases 2.0.0, 2.1.0 and 2.2.0 with installed 2.1.5 keep 2.0.0 and 2.1.0,
        // giving "2.1.0".
        val latest = releases.filter { ORDER.compare(it, version) <= 0 }.maxWithOrNull(ORDER) ?: return null
        return "${latest.first}.${latest.second}.${latest.third}"
    }
}
