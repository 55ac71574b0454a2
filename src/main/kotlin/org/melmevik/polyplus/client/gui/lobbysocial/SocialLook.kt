package org.melmevik.polyplus.client.gui.lobbysocial

/**
 * Visual settings for the social panel. Screens read the current one through [LocalSocialLook].
 */
data class SocialLook(
    val surface: SocialSurface,
    val selection: SocialSelection,
    val timeline: SocialTimeline,
    val time: SocialTimeStyle,
    val groupFace: SocialGroupFace,
    /** Whether rows get the lobby's hover modifier. */
    val sceneHover: Boolean,
    val backButton: Boolean,
    val inviteBanner: Boolean,
    /** Whether the lists are drawn narrow. */
    val narrowLists: Boolean,
    /** Whether the window shows one pane at a time. */
    val singlePane: Boolean = false,
) {
    /**
     * The two presets differ in every field, so switching between them swaps surface, selection,
     * timeline, time style, group face, hover, back button, banner and list width together.
     * InGame's None surface also widens paneEdge from 12 dp to 24 dp.
     */
    companion object {
        /** The look used in the lobby: glass surface, filled selection, relative times. */
        val Lobby = SocialLook(
            surface = SocialSurface.Glass,
            selection = SocialSelection.Fill,
            timeline = SocialTimeline.Bubbles,
            time = SocialTimeStyle.Relative,
            groupFace = SocialGroupFace.TwoHeads,
            sceneHover = true,
            backButton = true,
            inviteBanner = true,
            narrowLists = false,
        )

        /** The look used over the running game: no surface, hairline selection, clock times. */
        val InGame = SocialLook(
            surface = SocialSurface.None,
            selection = SocialSelection.Hairline,
            timeline = SocialTimeline.Rows,
            time = SocialTimeStyle.Clock,
            groupFace = SocialGroupFace.Grid,
            sceneHover = false,
            backButton = false,
            inviteBanner = false,
            narrowLists = true,
        )
    }
}
