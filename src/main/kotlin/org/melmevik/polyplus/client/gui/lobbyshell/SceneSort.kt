/*
 * Sort orders for scenes, each paired with a display label.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

enum class SceneSort(val label: String) {
    NEWEST("Newest"), OLDEST("Oldest"), WORLD("By world"), NAME("Name"),
}
