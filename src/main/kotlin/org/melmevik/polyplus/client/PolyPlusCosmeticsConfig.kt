package org.melmevik.polyplus.client

import java.util.UUID
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteRequests
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.nameplate.NameplateEffects
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.pets.PetPlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** How much cosmetics, pets, emotes and nameplates animate. */
enum class CosmeticMotion(private val label: String) {
    FULL("Full"),
    REDUCED("Reduced"),
    OFF("Off");

    override fun toString(): String = label
}

/** Whose cosmetics swing with physics: everyone's, only the local player's, or nobody's. */
enum class CosmeticPhysics(private val label: String) {
    ON("Everyone"),
    OWN("Only Mine"),
    OFF("Off");

    override fun toString(): String = label
}

/** Whose cosmetics play their sounds. */
enum class CosmeticSounds(private val label: String) {
    EVERYONE("Everyone"),
    OWN("Only Mine"),
    OFF("Off");

    override fun toString(): String = label
}

/**
 * The cosmetics settings (what shows, how much detail and motion, capes, nameplates, pets), saved
 * to polyplus-cosmetics.json.
 */
object PolyPlusCosmeticsConfig : Config(
    "polyplus-cosmetics.json",
    "Cosmetics (Gala Client)",
    Config.Category.OTHER,
) {
    @JvmStatic
    @Switch(title = "Show My Cosmetics", description = "Show the cosmetics you wear.")
    var showOwnCosmetics = true

    @JvmStatic
    @Switch(title = "Show Other Players' Cosmetics", description = "Show the cosmetics other players wear.")
    var showOtherCosmetics = true

    /** Comma-separated serialized names of the body slots whose cosmetics are never shown. */
    @JvmStatic @Include
    var hiddenSlots = ""

    @JvmStatic
    @Switch(title = "Hide Head Cosmetics Under a Helmet", description = "Hats don't show while a helmet is worn.")
    var hideHeadCosmeticsWithHelmet = false

    @JvmStatic
    @Switch(title = "Hide Feet Cosmetics Under Boots", description = "Feet cosmetics don't show while boots are worn.")
    var hideFeetCosmeticsWithBoots = false

    @JvmStatic
    @Slider(title = "Full Detail Distance", description = "Blocks within which cosmetics render in full detail.", subcategory = "Detail", min = 0f, max = 64f, step = 1f)
    var cosmeticDetailDistance = 32.0

    @JvmStatic
    @Slider(title = "Full Detail Players", description = "How many players nearest you show their cosmetics in full detail.", subcategory = "Detail", min = 0f, max = 32f, step = 1f)
    var cosmeticFullDetailPlayers = 8f

    @JvmStatic
    @Dropdown(title = "Cosmetic Motion", description = "How much cosmetics, pets, emotes and nameplates animate.", subcategory = "Detail", options = ["Full", "Reduced", "Off"])
    var cosmeticMotion = CosmeticMotion.FULL

    @JvmStatic
    @Dropdown(title = "Cosmetic Physics", description = "Whose cosmetics swing with physics.", subcategory = "Detail", options = ["Everyone", "Only Mine", "Off"])
    var cosmeticPhysics = CosmeticPhysics.ON

    @JvmStatic
    @Dropdown(title = "Cosmetic Sounds", description = "Whose cosmetics play their sounds.", subcategory = "Detail", options = ["Everyone", "Only Mine", "Off"])
    var cosmeticSounds = CosmeticSounds.EVERYONE

    @JvmStatic
    @Switch(title = "Always Show PolyPlus Capes", description = "Show a PolyPlus cape even where another cape mod gives the player one.", subcategory = "Capes")
    var forcePolyPlusCapes = false

    /** Cape providers by precedence, as comma-joined ids (CapeOrder); empty keeps the default order. */
    @JvmStatic @Include
    var capeOrder = ""

    /** Comma-joined ids of the cape providers the player switched off (CapeOrder). */
    @JvmStatic @Include
    var disabledCapeProviders = ""

    @JvmStatic
    @Switch(title = "Animated Names", description = "Animate the names on nameplates.", subcategory = "Nameplates")
    var nameplateAnimatedNames = true

    @JvmStatic
    @Dropdown(title = "Nameplate Effects", description = "Where nameplate effects are drawn.", subcategory = "Nameplates", options = ["GPU", "CPU", "Off"])
    var nameplateEffects = NameplateEffects.GPU

    @JvmStatic
    @Dropdown(title = "Pet Play", description = "Whose pets yours plays with.", subcategory = "Pets", options = ["Everyone", "Friends Only", "Off"])
    var petPlay = PetPlay.EVERYONE

    @JvmStatic
    @Dropdown(title = "Duo Emote Requests", description = "Who may ask you to play a duo emote.", subcategory = "Emotes", options = ["Everyone", "Friends", "Nobody"])
    var duoRequests = DuoEmoteRequests.EVERYONE

    init {
        preload()
        // A duo request setting the player picks goes to the backend (DuoEmotes keeps it in step from there).
        addCallback("duoRequests") { DuoEmotes.onPrivacyPicked(duoRequests) }
    }

    /** Takes the duo request setting the server holds, and saves it. */
    fun setDuoEmoteRequests(value: DuoEmoteRequests) {
        duoRequests = value
        save()
    }

    /** Whether [player]'s cosmetic in [slot] shows: the slot isn't hidden, and the player's side (own or others') is shown. */
    fun isVisible(slot: BodySlot, player: UUID?): Boolean {
        if (hiddenSlots.split(',').any { it.trim() == slot.serializedName }) return false
        val own = player != null && player == ClientPlatform.localPlayerUuid()
        return if (own) showOwnCosmetics else showOtherCosmetics
    }
}
