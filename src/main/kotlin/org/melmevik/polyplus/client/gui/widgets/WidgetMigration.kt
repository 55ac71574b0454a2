/*
 * Builds comma-separated widget id lists for the pause and lobby surfaces: custom ids keep their
 * saved order and come first, then the enabled built-in ids, with blanks and duplicates dropped.
 */
package org.melmevik.polyplus.client.gui.widgets

object WidgetMigration {
    const val MEDIA = "polyplus:media"
    const val PERFORMANCE = "polyplus:performance"
    const val RECORDING = "polyplus:recording"
    const val SCENE = "polyplus:scene"
    const val CLOCK = "polyplus:clock"

    val DEFAULT_ORDER: List<String> = listOf(MEDIA, SCENE, PERFORMANCE, RECORDING, CLOCK)

    /**
     * Example: " a, ,b,a" gives [a, b].
     */
    fun parse(raw: String): List<String> =
        raw.split(',').map(String::trim).filter { it.isNotEmpty() }.distinct()

    fun join(ids: List<String>): String = ids.distinct().joinToString(",")

    fun pause(saved: String, panels: String, recording: Boolean, performance: Boolean, scene: Boolean): String {
        val builtIns = buildList {
            add(MEDIA)
            if (scene) add(SCENE)
            if (performance) add(PERFORMANCE)
            if (recording) add(RECORDING)
        }
        // CLOCK is not a known id here, so a saved clock id stays among the custom ids, ahead of
        // the built-ins.
        val knownIds = setOf(MEDIA, SCENE, PERFORMANCE, RECORDING)
        // Example: saved "x,polyplus:media", panels "y" and only scene on give
        // "x,y,polyplus:media,polyplus:scene".
        val customIds = (parse(saved) + parse(panels)).filterNot { it in knownIds }
        return join(customIds + builtIns)
    }

    fun lobby(saved: String, media: Boolean, spark: Boolean): String {
        val builtIns = buildList {
            if (media) add(MEDIA)
            if (spark) add(PERFORMANCE)
        }
        val knownIds = setOf(MEDIA, PERFORMANCE)
        // Saved scene or recording ids count as custom here and are kept.
        val customIds = parse(saved).filterNot { it in knownIds }
        return join(customIds + builtIns)
    }

    /** The same ids without the performance widget: "a,polyplus:performance" gives "a". */
    fun withoutPerformance(saved: String): String = join(parse(saved) - PERFORMANCE)
}
