package org.melmevik.polyplus.client.gui

import net.minecraft.unmapped.C_85125467

/**
 * The "OC" button added to the legacy vanilla title screen's button list.
 *
 * Clicking it switches to our lobby (see [MainMenuReplacement]). When the replacement already owns the title screen the button is not added at all.
 */
object VanillaMenuButton {

    /**
     * Buttons are SIZE-square and inset MARGIN from the top-right corner. For example, a width of
     * 320 puts x at 296 and y at 4.
     */
    private const val SIZE = 20
    private const val MARGIN = 4
    const val LEGACY_BUTTON_ID = 1_347_179_859

    /**
     * This must differ from LEGACY_BUTTON_ID so the two click handlers never both claim the same
     * click.
     */
    const val LEGACY_OPTIONS_BUTTON_ID = 1_347_179_860

    fun register() { /* intentionally empty */ }

    /** The "OC" menu button for the legacy screen, empty when the replacement owns the menu. */
    @JvmStatic
    fun legacyButtons(screenWidth: Int): List<C_85125467> =
        if (MainMenuReplacement.replacesTitleScreen()) emptyList()
        else listOf(
            C_85125467(
                LEGACY_BUTTON_ID,
                screenWidth - SIZE - MARGIN,
                MARGIN,
                SIZE,
                SIZE,
                "OC"
            ),
        )

    @JvmStatic
    fun onLegacyButton(id: Int): Boolean {
        // Returning false tells the caller the id belongs to some other button.
        if (id != LEGACY_BUTTON_ID) return false
        MainMenuReplacement.switchToLobby()
        return true
    }

    /**
     * The "OC" button for vanilla's legacy options screen; clicking it opens OneClient's settings.
     */
    @JvmStatic
    fun legacyOptionsButton(screenWidth: Int): C_85125467 =
        C_85125467(
            LEGACY_OPTIONS_BUTTON_ID,
            screenWidth - SIZE - MARGIN,
            MARGIN,
            SIZE,
            SIZE,
            "OC"
        )

    @JvmStatic
    fun onLegacyOptionsButton(id: Int): Boolean {
        if (id != LEGACY_OPTIONS_BUTTON_ID) return false
        PolyPlusOneConfigIntegration.openOneClientSettings()
        return true
    }

}
