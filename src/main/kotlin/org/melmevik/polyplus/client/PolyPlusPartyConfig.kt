/*
 * Holds party and ping options as a singleton config stored in polyplus-party.json: server
 * sharing, backdrop choice, scene-sharing and host-join policies, play-together joining, and four
 * ping settings. On init it loads stored values, then imports once from legacy polyplus.json under
 * the party label and saves. The flag migratedFromSplitConfigs records that this import happened.
 * partySceneConsents is kept as a stored string with no control.
 */
package org.melmevik.polyplus.client

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.polyplus.client.party.HostJoinPolicy
import org.melmevik.polyplus.client.party.SceneSharing

object PolyPlusPartyConfig : Config("polyplus-party.json", "Party (OneClient)", Config.Category.OTHER) {
    @Transient
    private val LOGGER = LogManager.getLogger()

    /**
     * One-time marker for the import; this config reads only polyplus.json, while the pause config
     * also reads polyplus-mainmenu.json.
     */
    @JvmStatic
    @Include var migratedFromSplitConfigs = false
    private fun migrateFromSplitConfigs() {
        if (migratedFromSplitConfigs) return

        loadPolyPlusOptions("polyplus.json", "party", LOGGER, this::loadFrom)

        // Flag and save come after the import, so an exception thrown from loadPolyPlusOptions
        // leaves the flag false and the import is tried again on the next start.
        migratedFromSplitConfigs = true
        save()
    }

    // party
    @JvmStatic
    @Switch(title = "Share My Server With Party", description = "Show your party which server you're on, so they can join you.")
    var partyShareServer = true

    @JvmStatic
    @Switch(title = "Keep My Own Backdrop in Parties", description = "Keep your own lobby scene and time instead of your party leader's. Party members still stand in it.")
    var partyKeepOwnBackdrop = false

    @JvmStatic
    @Dropdown(
        title = "Share My Captured Scenes With My Party",
        description = "When you lead a party, let members see lobby scenes captured in your own worlds.",
        options = ["Ask", "Always", "Never"]
    )
    var partySceneSharing = SceneSharing.ASK

    @JvmStatic
    @Dropdown(
        title = "Let Party Members Join My Hosted World",
        description = "When you lead a party and host a world, choose what happens when a member asks to join.",
        options = ["Ask", "Always", "Never"]
    )
    var partyHostJoin = HostJoinPolicy.ASK

    @JvmStatic
    @Switch(title = "Join When My Leader Presses Play Together", description = "Join your party leader after a 5 second countdown you can cancel. When off, you get a prompt instead.")
    var partyPlayTogetherJoin = true

    // pings
    @JvmStatic
    @Switch(title = "Pings", description = "Ping what you're looking at. Your party sees your pings when you play on the same server.", subcategory = "Pings")
    var pingsEnabled = true

    /**
     * Separate from pingsEnabled: that switch covers your own pings, this one covers whether party
     * members' pings are shown.
     */
    @JvmStatic
    @Switch(title = "Show Party Pings", description = "Show pings from your party members.", subcategory = "Pings")
    var pingsShowOthers = true

    @JvmStatic
    @Switch(title = "Ping Sound", description = "Play a short sound when you or a party member pings.", subcategory = "Pings")
    var pingsSound = true

    /**
     * Percent scale from 50 to 200 in steps of 5, giving 31 positions; the default 100 is normal
     * size and 150 is one and a half times.
     */
    @JvmStatic
    @Slider(title = "Ping Marker Size", description = "Size of ping markers, in percent.", subcategory = "Pings", min = 50f, max = 200f, step = 5f)
    var pingMarkerScale = 100f

    // stored string :)
    @JvmStatic
    @Include
    var partySceneConsents = ""

    // runs after all defaults are set, so loaded values are not overwritten
    init {
        // preload must come first, since migrateFromSplitConfigs decides whether to import from
        // the loaded migratedFromSplitConfigs value.
        preload()
        migrateFromSplitConfigs()
    }
}
