/*
 * Holds the party, social menu and ping settings as one persisted config object stored in
 * polyplus-party.json. Each setting is a static property: annotated ones appear as controls, and
 * those with only @Include are stored without a control. On first construction, the init block
 * loads the saved values and then runs a one-time migration that copies the party section of the
 * older polyplus.json into this object. The migration ends with a save, so the migrated values and
 * its done flag reach disk together.
 */
package org.melmevik.polyplus.client

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.polyplus.client.gui.gamesocial.SocialMenuSize
import org.melmevik.polyplus.client.party.HostJoinPolicy
import org.melmevik.polyplus.client.party.SceneSharing

object PolyPlusPartyConfig : Config("polyplus-party.json", "Party (Gala Client)", Config.Category.OTHER) {
    @Transient
    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * Persisted guard for the one-time legacy import; once true, later launches skip reading
     * polyplus.json entirely.
     */
    @Include
    @JvmStatic
    var migratedFromSplitConfigs: Boolean = false

    @Switch(
        title = "Share My Server With Party",
        description = "Show your party which server you're on, so they can join you."
    )
    @JvmStatic
    var partyShareServer: Boolean = true

    @Switch(
        title = "Keep My Own Backdrop in Parties",
        description = "Keep your own lobby scene and time instead of your party leader's. Party members still stand in it."
    )
    @JvmStatic
    var partyKeepOwnBackdrop: Boolean = false

    @Dropdown(
        title = "Share My Captured Scenes With My Party",
        description = "When you lead a party, let members see lobby scenes captured in your own worlds.",
        options = ["Ask", "Always", "Never"]
    )
    @JvmStatic
    var partySceneSharing: SceneSharing = SceneSharing.ASK

    @Dropdown(
        title = "Let Party Members Join My Hosted World",
        description = "When you lead a party and host a world, choose what happens when a member asks to join.",
        options = ["Ask", "Always", "Never"]
    )
    @JvmStatic
    var partyHostJoin: HostJoinPolicy = HostJoinPolicy.ASK

    @Switch(
        title = "Join When My Leader Presses Play Together",
        description = "Join your party leader after a 5 second countdown you can cancel. When off, you get a prompt instead."
    )
    @JvmStatic
    var partyPlayTogetherJoin: Boolean = true

    @Dropdown(
        title = "Social Menu Size",
        description = "How much of the screen the Social menu takes up.",
        subcategory = "Social Menu",
        options = ["Small", "Medium", "Large"]
    )
    @JvmStatic
    var socialMenuSize: SocialMenuSize = SocialMenuSize.MEDIUM

    @Switch(
        title = "Pings",
        description = "Ping what you're looking at. Your party sees your pings when you play on the same server.",
        subcategory = "Pings"
    )
    @JvmStatic
    var pingsEnabled: Boolean = true

    @Switch(
        title = "Show Party Pings",
        description = "Show pings from your party members.",
        subcategory = "Pings"
    )
    @JvmStatic
    var pingsShowOthers: Boolean = true

    @Switch(
        title = "Ping Sound",
        description = "Play a short sound when you or a party member pings.",
        subcategory = "Pings"
    )
    @JvmStatic
    var pingsSound: Boolean = true

    /**
     * Stored as a percentage rather than a factor. The slider moves in steps of 5 between 50 and
     * 200, so the default 100 is the unscaled size and 200 doubles it.
     */
    @Slider(
        title = "Ping Marker Size",
        description = "Size of ping markers, in percent.",
        min = 50f,
        max = 200f,
        step = 5f,
        subcategory = "Pings"
    )
    @JvmStatic
    var pingMarkerScale: Float = 100f

    @Include
    @JvmStatic
    var partySceneConsents: String = ""

    /**
     * preload must run first so the stored value of migratedFromSplitConfigs is known before the
     * migration checks it; otherwise the import would run on every launch.
     */
    init {
        preload()
        migrateFromSplitConfigs()
    }

    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return
        // copyInto writes the legacy values over the fields just loaded by preload, so on the
        // first run the older file takes priority.
        loadPolyPlusOptions("polyplus.json", "party", LOGGER) { legacy -> legacy.copyInto(this) }
        // The flag is set once the load call returns, so the import is attempted only once.
        migratedFromSplitConfigs = true
        save()
    }
}
