/*
 * Holds help entries, an optional beside entry and the set of their keys.
 */
package org.melmevik.polyplus.client.gui.pausescreen

internal class ClassicLayout(
    val help: List<PauseEntry>,
    val beside: PauseEntry?,
) {
    /**
     * A null beside adds no key, and repeated keys appear once.
     */
    val hidden: Set<Int> = (help + listOfNotNull(beside)).mapTo(HashSet()) { it.key }
}
