/*
 * Lists three menu sizes, each with a scale factor from 0.65 to 1.0.
 */
package org.melmevik.polyplus.client.gui.gamesocial

internal enum class SocialMenuSize(
    public val factor: Float,
) {
    SMALL(0.65f),
    MEDIUM(0.8f),
    LARGE(1.0f),
}
